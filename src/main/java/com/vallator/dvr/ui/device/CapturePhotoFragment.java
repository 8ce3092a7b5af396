/*
 * Shows the files that CameraProvider reports in a two-column grid with full-width date rows, and
 * pages more in as the list scrolls. The user can select files to download into AppEnv.PHOTO_DIR
 * or to delete from the device. List loads start only once playbackReady is true; it is public,
 * and enterPlayback sets it after an OK reply. loadFirstPage asks for offset 0 and loadNextPage
 * continues from pageIndex, and both merge into listData, the list the adapter was built over.
 * Downloads and deletes run as chains: each request's onAfter takes the finished head off
 * selectedFiles and starts the next, until the queue empties and select mode ends. The static
 * DvrApp.isDeviceBusy and DvrApp.isRequesting flags gate every list load and delay opening the
 * detail screen, and each request here first cancels requests tagged heartbeat.
 */
package com.vallator.dvr.ui.device;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.SinaFootView;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.vallator.dvr.BaseFragment;
import com.vallator.dvr.R;
import com.vallator.dvr.adapter.MediaAdapter;
import com.vallator.dvr.app.DvrApp;
import com.vallator.dvr.event.DeleteFileEvent;
import com.vallator.dvr.event.DownloadFileEvent;
import com.vallator.dvr.constant.AppConstant;
import com.vallator.dvr.ui.activity.ImageDetailsActivity;
import com.vallator.dvr.ui.fragment.OnFragmentInteractionListener;
import com.vallator.dvr.ui.widget.AutoLoadRecyclerView;
import com.vallator.dvr.utils.FileUtils;
import com.vallator.dvr.utils.LogUtil;
import com.vallator.dvr.utils.StorageUtil;
import com.vallator.dvr.utils.ToastUtils;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;
import dvr.oneed.com.ait_wifi_lib.command.CameraProvider;
import dvr.oneed.com.ait_wifi_lib.command.FileBrowserParser;
import dvr.oneed.com.ait_wifi_lib.command.FileOperation;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also the click listener for the toolbar and download-bar buttons, which onClick dispatches by
 * view id.
 */
public class CapturePhotoFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "CapturePhotoFragment";
    /**
     * Created on the main looper in onCreate. It carries the delayed loadMoreRunnable and
     * openDetailRunnable, so onPause and onDetach can remove them.
     */
    Handler mainHandler;
    SinaFootView refreshFooter;
    SinaRefreshView refreshHeader;
    public MediaAdapter mediaAdapter;
    private AlertDialog dialog;
    /**
     * The list handed to MediaAdapter's constructor. It mixes FileBrowser entries with other
     * ListItems, so every lookup here filters it with instanceof FileBrowser.
     */
    private ArrayList<ListItem> listData;
    private Context appContext;
    /**
     * Files finished in the current download run, failed ones included. It is reset to 0 on each
     * download tap and shown against downloadTotal.
     */
    private int downloadedCount = 0;
    /**
     * Item count asked for by the first page at offset 0; loadMoreSize is the count for each later
     * page.
     */
    private int pageSize = 10;
    private int loadMoreSize = 10;
    /**
     * Stays -1 until a full first page arrives, then becomes 1, and each full later page adds 1.
     * loadNextPage turns it into an offset, e.g. pageIndex 2 gives 10 + 1 * 10 = 20.
     */
    private int pageIndex = -1;
    private int imagePosition;
    /**
     * Static, so the files gathered on the last tap outlive this instance and can be reached
     * through getCachedFiles without one.
     */
    private static ArrayList<FileBrowser> sharedFileList;
    private boolean isLastPage = false;
    /**
     * Last whole percent shown, so inProgress redraws only when the percent changes; onAfter
     * resets it to 0.
     */
    private int lastProgress = 0;
    private int maxRetries = 5;
    private boolean selectMode = false;
    /**
     * True from delete confirmation until the delete chain empties. Taps, long presses and
     * refreshes are ignored meanwhile.
     */
    private boolean deleting = false;
    /**
     * True while a page load is pending or running; item taps and long presses are ignored
     * meanwhile.
     */
    private boolean loading = false;
    private boolean isDeleted = false;
    private WifiManager wifiManager;
    /**
     * Set by pauseDownload. It makes the download's onAfter keep the current file queued, and it
     * lets onResume restart the chain.
     */
    private boolean downloadPaused = false;
    /**
     * Queue of chosen files. The download and delete chains always work on index 0 and remove that
     * entry when it is done.
     */
    private List<FileBrowser> selectedFiles;
    private List<String> selectedPaths;
    private List<FileBrowser> removedFiles;
    /**
     * The head of selectedFiles when its download started; all download callbacks update this
     * object's flags.
     */
    private FileBrowser currentFile;
    private int downloadTotal;
    private boolean downloading = false;
    private boolean downloadFinished = false;
    /**
     * Raised by the dialog's cancel button and cleared in onError, where it decides whether the
     * file goes back to waiting.
     */
    private boolean cancelRequested = false;
    /**
     * Tag of the running file request, which pauseDownload and the cancel button use to cancel it.
     * downloadSelected always sets the same value.
     */
    private String downloadTag;
    /**
     * Full local path of the file being downloaded. onError deletes it so a cut-off download
     * leaves no partial file behind.
     */
    private String currentSavePath;

    private TextView deleteButton, downloadButton, cancelSelectButton, selectAllButton, switchFilesButton, dataCountText;
    private TextView dialogCountText, downloadTipText;
    private TwinklingRefreshLayout refreshLayout;
    private AutoLoadRecyclerView recyclerView;
    private OnFragmentInteractionListener listener;
    /**
     * Passed as the last argument of every page request. switchCamera replaces it, and its javadoc
     * reads it as camera 0 or 1.
     */
    public int loadMode = 0;
    /**
     * Public. List loads start only once it is true, and enterPlayback sets it after an OK reply.
     */
    public boolean playbackReady;
    private View toolBar;
    private View downloadBar;
    private ImageButton downloadControl;
    private ImageButton downloadBarClose;
    private ProgressBar downloadProgress;

    /**
     * Sets loadMode on the new instance before any lifecycle call, so the first load already uses
     * it.
     */
    public static CapturePhotoFragment newInstance(int loadMode) {
        CapturePhotoFragment fragment = new CapturePhotoFragment();
        fragment.loadMode = loadMode;
        return fragment;
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * creates the fragment. Message 1 counts one more finished file in the dialog; message 2
     * closes the dialog at the end of the run.
     */
    Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {
                    downloadedCount++;
                    Log.i(TAG, "handleMessage: videoCount---" + downloadedCount);
                    // Shows progress as (done/total)..., e.g. (3/5)... after the third file of
                    // five.
                    dialogCountText.setText("(" + downloadedCount + "/" + downloadTotal + ")...");
                }
                break;
                case 2: {
                    Log.i(TAG, "handleMessage: down complete");
                    dialog.dismiss();
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDetach, so events reach the fragment from creation
        // until detach, even while its view is gone.
        EventBus.getDefault().register(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_capture_photo, container, false);
        // initData must run first, because initViews builds the adapter over listData and its
        // listeners use the selection lists.
        initData();
        initViews(rootView);
        return rootView;
    }

    private void initData() {
        listData = new ArrayList<>();
        selectedFiles = new ArrayList<>();
        selectedPaths = new ArrayList<>();
        removedFiles = new ArrayList<>();
        appContext = DvrApp.getInstance().getApplicationContext();
        wifiManager = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE));
    }

    private void initViews(View rootView) {
        toolBar = rootView.findViewById(R.id.share_tool_bar);
        downloadButton = (TextView) rootView.findViewById(R.id.ib_download);
        deleteButton = (TextView) rootView.findViewById(R.id.ib_delete);
        cancelSelectButton = (TextView) rootView.findViewById(R.id.tv_cancel_select);
        selectAllButton = (TextView) rootView.findViewById(R.id.tv_select_all);
        switchFilesButton = (TextView) rootView.findViewById(R.id.tv_switch_files);
        deleteButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        cancelSelectButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        switchFilesButton.setOnClickListener(this);

        downloadBar = rootView.findViewById(R.id.download_bar);
        downloadBar.setVisibility(View.GONE);
        dataCountText = (TextView) rootView.findViewById(R.id.data_count);
        downloadProgress = (ProgressBar) rootView.findViewById(R.id.progressBar);
        downloadTipText = (TextView) rootView.findViewById(R.id.download_tip);
        downloadControl = (ImageButton) rootView.findViewById(R.id.download_control);
        downloadBarClose = (ImageButton) rootView.findViewById(R.id.download_bar_close);
        downloadControl.setOnClickListener(this);
        downloadBarClose.setOnClickListener(this);
        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refresh);
        refreshHeader = new SinaRefreshView(getContext());
        refreshHeader.setArrowResource(R.drawable.ptr_rotate_arrow);
        refreshLayout.setHeaderView(refreshHeader);
        refreshFooter = new SinaFootView(getContext());
        refreshLayout.setBottomView(refreshFooter);

        recyclerView = (AutoLoadRecyclerView) rootView.findViewById(R.id.xrv_media);
        // The adapter is built over listData itself, the list the rest of the fragment reads its
        // files from.
        mediaAdapter = new MediaAdapter(listData, DvrApp.getInstance().getApplicationContext(), new MediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, FileBrowser browser) {
                // Taps do nothing while a delete or a page load runs. A running download is paused
                // first, and onResume or resumeDownload can restart it.
                if (deleting || loading) {
                    return;
                }
                if (downloading) {
                    pauseDownload();
                }
                if (selectMode) {
                    // Toggles the item. Only this handler adds to or removes from selectedPaths,
                    // alongside selectedFiles.
                    browser.selector = !browser.selector;
                    mediaAdapter.notifyItemChanged(position);
                    if (browser.selector) {
                        selectedFiles.add(browser);
                        selectedPaths.add(browser.filePath);
                        Log.i(TAG, "onItemClick: photo路径---" + browser.filePath);
                    } else {
                        selectedFiles.remove(browser);
                        selectedPaths.remove(browser.filePath);
                    }
                } else {
                    // Outside select mode, a tap opens the detail screen at the tapped file's
                    // index among files only, and shares the file list through the static
                    // sharedFileList.
                    ArrayList<FileBrowser> localMediaFileList = new ArrayList<FileBrowser>();
                    int imagePosition = collectBrowsersAndIndex(localMediaFileList, browser);
                    sharedFileList = localMediaFileList;
                    CapturePhotoFragment.this.imagePosition = imagePosition;
                    // While the device is busy or a request runs, the screen opens after 3 seconds
                    // through openDetailRunnable, which does not check these flags again.
                    if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
                        mainHandler.postDelayed(openDetailRunnable, 3000);
                        return;
                    }

                    Intent intent = new Intent(getActivity(), ImageDetailsActivity.class);
                    intent.putExtra("image_position", imagePosition);
                    Log.i(TAG, "onItemClick: image_position---" + imagePosition);
                    Log.i(TAG, "onItemClick: localMediaFileList---" + localMediaFileList.size());
                    intent.putExtra("dir", AppEnv.PHOTO_DIR);
                    startActivity(intent);
                    isDeleted = false;

                }
            }
        });
        mediaAdapter.setOnItemLongClickListener(new MediaAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position, FileBrowser browser) {
                // A long press enters select mode and toggles the pressed item, so a long press on
                // an already selected item deselects it. The same delete, load and download guards
                // as a tap apply first.
                if (deleting || loading) {
                    return;
                }
                if (downloading) {
                    pauseDownload();
                }
                //进入选择模式
                enterSelectMode();
                //点击事件处理选择与取消
                browser.selector = !browser.selector;
                mediaAdapter.notifyItemChanged(position);
                if (browser.selector) {
                    selectedFiles.add(browser);
                } else {
                    selectedFiles.remove(browser);
                }

                // 根据选中项决定是否显示 toolbar
                if (selectedFiles.size() == 0) {
                    exitSelectMode();
                } else {
                    showToolBar();
                }
            }
        });
        mediaAdapter.setMediaViewMode(2);
        // Two columns: file cells take one span, while date rows and the footer take both.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(DvrApp.getInstance().getApplicationContext(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (mediaAdapter.getItemViewType(position) == MediaAdapter.TYPE_FILE) {
                    return 1;
                } else if (mediaAdapter.getItemViewType(position) == MediaAdapter.TYPE_DATE ||
                        mediaAdapter.getItemViewType(position) == MediaAdapter.TYPE_FOOTER) {
                    return 2;
                }
                // Any other view type falls back to one span.
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(mediaAdapter);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // After 1.5 seconds the spinner closes first, and no list load starts in select
                // mode or during a delete. If playback is not ready yet, the refresh asks the
                // device to enter it, and that reply starts the first page.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefreshing();
                        if (selectMode || deleting) {
                            return;
                        }
                        if (playbackReady) {
                            startFirstPageLoad();
                        } else {
                            enterPlayback();
                        }
                    }
                }, 1500);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // Loading more is driven by AutoLoadRecyclerView's onLoad; this callback only
                // closes the layout's footer after half a second.
                super.onLoadMore(refreshLayout);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishLoadmore();
                    }
                }, 500);
            }

            @Override
            public void onFinishRefresh() {
                super.onFinishRefresh();
                refreshHeader.setLastUpdateTime();
            }
        });
        //上拉加载
        recyclerView.setOnLoadListener(new AutoLoadRecyclerView.OnLoadListener() {
            @Override
            public void onLoad() {
                // No paging happens after the last page or in select mode. When the device is
                // busy, the loading state is cleared at once so a later load can try again.
                if (isLastPage || selectMode) {
                    return;
                }
                if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
                    recyclerView.setLoading(false);
                    loading = false;
                    return;
                }
                mediaAdapter.setFooterState(MediaAdapter.FOOTER_LOADING);
                recyclerView.setLoading(true);
                loading = true;
                Log.i(TAG, "onLoad: 下载更多");
                // The request runs 2 seconds later. loadNextPage checks the busy flags again
                // because they can change in that time, and onPause removes a pending run.
                mainHandler.postDelayed(loadMoreRunnable, 2000);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated: initFirstData");
        initFirstData();
    }

    Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            // Type 2 is the same request type the first-page load uses.
            loadNextPage(2, loadMode);
        }
    };

    public void initFirstData() {
        // Does nothing until playbackReady is true; a pull to refresh then goes through
        // enterPlayback instead.
        if (playbackReady) {
            startFirstPageLoad();
        } else {
            Log.i(TAG, "initFirstData: playbackReady---" + playbackReady);
        }
    }

    private void startFirstPageLoad() {
        // loading is set before the request so that taps are blocked. loadFirstPage clears it
        // whether it skips the request or the request finishes.
        loading = true;
        loadFirstPage(2, loadMode);
    }

    private void enterPlayback() {
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        CameraProvider.getInstance().enterPlaybackMode(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {
                // On error only a log is written and playbackReady stays false, so the next pull
                // to refresh tries again.
                Log.i(TAG, "onError: enterPlaybackRefresh---" + e.getMessage());
            }

            public void handleResponse(String response) {
                // Any reply containing OK counts as success. It stores m_playback under c_model in
                // ConfigStore, then starts the first page.
                if (response != null && response.contains("OK")) {
                    ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_playback");
                    playbackReady = true;
                    startFirstPageLoad();
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
            }
        });
    }

    /**
     * Fills the given list with every file in listData, in order, and returns the index of the one
     * whose filePath equals the tapped file's, or -1 if none does. For example, [date, A, B, date,
     * C] yields [A, B, C], and tapping C returns 2.
     */
    private int collectBrowsersAndIndex(ArrayList<FileBrowser> localMediaFileList, FileBrowser browser) {
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                localMediaFileList.add((FileBrowser) item);
            }
        }

        int position;
        for (position = 0; position < localMediaFileList.size(); position++) {
            if (localMediaFileList.get(position).filePath.equals(browser.filePath)) {
                return position;
            }
        }
        return -1;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the grid from listData on every return, which also shows removals made by
        // delete events while the screen was away.
        refreshListData();
        // A download paused while the screen was away goes on with the file it stopped at.
        if (downloadPaused && selectedFiles.size() > 0) {
            downloadPaused = false;
            downloadSelected();
        }
    }

    /**
     * Regroups the files held in listData through FileOperation.groupByDate into a new list and
     * hands it to the adapter.
     */
    private void refreshListData() {
        ArrayList<ListItem> list = new ArrayList<>();
        ArrayList<FileBrowser> fileBrowserList = getFileBrowsers();
        FileOperation fileOperation = FileOperation.getInstance();
        fileOperation.groupByDate(fileBrowserList, list);
        mediaAdapter.setData(list);
        Log.i(TAG, "onCompleteRefresh: 刷新数据509");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDeleteFile(DeleteFileEvent event) {
        // Removal with source 0 sets isDeleted. Only listData changes here; the grid is regrouped
        // on the next onResume.
        removeFileItem(event.file, 0);
        LogUtil.log("Capture Photo onEventDeleteFile:" + new Gson().toJson(event.file));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadFile(DownloadFileEvent event) {
        // Matches by fileName and stops at the first match. That item's filePath is then pointed
        // at the downloaded local file, with downLoadStatus 1. Later path-based lookups use the
        // local path, and deleteFile treats a path not starting with http as local and removes it.
        FileBrowser fileBrowser = null;
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser) {
                FileBrowser f = (FileBrowser) item;
                String fileName = f.fileName;
                String eventFileName = event.browser.fileName;
                if (fileName.equals(eventFileName)) {
                    fileBrowser = f;
                    fileBrowser.downLoadStatus = 1;
                    fileBrowser.filePath = event.filePath;
                    break;
                }
            }
        }
        LogUtil.log("download file event: " + event.filePath);
        LogUtil.log("file name:" + event.browser.fileName);
    }

    /**
     * Removes the item with the same file path; source 0 marks a removal from a delete event.
     */
    private void removeFileItem(FileBrowser browser, int source) {
        // Only the first item with an equal filePath is removed; if none matches, nothing changes.
        int index = -1;
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser) {
                FileBrowser f = (FileBrowser) item;
                String itemFilePath = f.filePath;
                String targetFilePath = browser.filePath;
                if (itemFilePath.equals(targetFilePath)) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0 && listData.size() > 0) {
            listData.remove(index);
            // Source 1, used by the delete chain, leaves isDeleted as it is.
            if (source == 0) {
                isDeleted = true;
                LogUtil.log("1. ListData isDeleted:" + isDeleted);
            }

        }
    }

    private void loadFirstPage(int type, int loadMode) {
        Log.i(TAG, "loadFirstPage: type---" + type);
        // DvrApp.isDeviceBusy and DvrApp.isRequesting are shared with other screens. While either is
        // set, the load is skipped and the loading flag is cleared so a later refresh can retry.
        if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            loading = false;
            return;
        }

        // Raising isRequesting before the call makes the busy checks in this fragment skip other
        // loads until onAfter clears it.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        // Asks for pageSize items from offset 0 under the load_data tag.
        CameraProvider.getInstance().sendRequest(DvrApp.getInstance().getApplicationContext(), type, 0,
                pageSize, new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        DvrApp.isRequesting = true;
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        showMessage(appContext.getString(R.string.rem_data_load_fail_retry));
                    }

                    public void handleResponse(String response) {
                        LogUtil.log(response);
                        // A null reply, or one holding the 404 Not Found HTML page, leaves the
                        // list as it is.
                        if (response == null) {
                            return;
                        }
                        if (response.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                            return;
                        }
                        parseFirstPage(response, 200);
                        DvrApp.isRequesting = false;
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        // Runs after success and failure alike, so the loading and requesting
                        // flags are cleared after every finished call.
                        loading = false;
                        DvrApp.isRequesting = false;
                    }
                }, "load_data", loadMode);
    }

    /**
     * Parses the reply with FileBrowserParser, passes the files through distinctImages, merges
     * them with the files already in listData and hands the grouped result to the adapter. The
     * comparisons below use the fields this.pageSize and this.listData, which the parameter and
     * the local of the same names shadow.
     */
    private void parseFirstPage(String response, int pageSize) {
        ByteArrayInputStream inputStream = null;
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        FileOperation fileOperation = FileOperation.getInstance();
        ArrayList<FileBrowser> fileBrowserList = null;
        ArrayList<ListItem> listData = new ArrayList<>();
        try {
            inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            fileBrowserList = parser.parseFileList(inputStream);
            //去重并合并数据源
            ArrayList<FileBrowser> distinctList = 
                    fileOperation.distinctImages(fileBrowserList);
            fileOperation.mergeAndGroupByDate(distinctList, getFileBrowsers(), listData);
            mediaAdapter.setData(listData);
            // Fewer files than asked for, e.g. 7 of 10, means there are no more pages. The footer
            // then shows the end only if listData already holds at least 10 items, date rows
            // included; otherwise no footer is shown.
            if (fileBrowserList.size() < this.pageSize) {
                this.isLastPage = true;
                if (this.listData.size() >= this.pageSize) {
                    mediaAdapter.setFooterState(MediaAdapter.FOOTER_NO_MORE);
                } else {
                    mediaAdapter.setFooterState(MediaAdapter.FOOTER_NONE);
                }
            } else {
                this.isLastPage = false;
                // pageIndex is set to 1 only while it is still negative, so a later refresh keeps
                // the paging position; switchCamera resets it to -1.
                if (pageIndex < 0) {
                    pageIndex = 1;
                }
            }
            LogUtil.log("first page size = " + fileBrowserList.size());
            LogUtil.log("listData size = " + this.listData.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    private void loadNextPage(final int type, final int loadMode) {
        if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            recyclerView.setLoading(false);
            loading = false;
            return;
        }
        // Offset just past the first page and the full later pages. With pageSize and loadMoreSize
        // both 10, pageIndex 1 gives 10 and pageIndex 3 gives 30.
        int start = pageSize + (pageIndex - 1) * loadMoreSize;

        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        // Asks for loadMoreSize items from start under the load_data tag.
        CameraProvider.getInstance().sendRequest(DvrApp.getInstance().getApplicationContext(), type, start,
                loadMoreSize, new StringCallback() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        DvrApp.isRequesting = true;
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        showMessage(appContext.getString(R.string.rem_data_load_fail_retry));
                    }

                    public void handleResponse(String response) {
                        LogUtil.log(response);
                        if (response == null) {
                            return;
                        }
                        if (response.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                            return;
                        }
                        parseNextPage(response);
                        DvrApp.isRequesting = false;
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        loading = false;
                        recyclerView.setLoading(false);
                        DvrApp.isRequesting = false;
                        // The footer is reset after every attempt, whether it succeeded or failed,
                        // and shows the end once the last page has come.
                        mediaAdapter.setFooterState(isLastPage ? MediaAdapter.FOOTER_NO_MORE : MediaAdapter.FOOTER_NONE);
                    }
                }, "load_data", loadMode);
        LogUtil.log("page =" + pageIndex + ",from=" + start);
    }

    private void parseNextPage(String response) {
        ByteArrayInputStream inputStream = null;
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        try {
            ArrayList<FileBrowser> fileBrowserList = null;
            try {
                inputStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                fileBrowserList = parser.parseFileList(inputStream);

                // A missing, empty or short page ends paging. Only a full page moves pageIndex on:
                // for example, 10 of 10 makes it 2, so the next offset is 20.
                if (fileBrowserList == null || fileBrowserList.isEmpty()
                        || fileBrowserList.size() < loadMoreSize) {
                    isLastPage = true;
                    mediaAdapter.setFooterState(MediaAdapter.FOOTER_NO_MORE);
                } else {
                    pageIndex++;
                }
                // New files whose fileName already appears in listData are dropped before merging.
                removeDuplicates(fileBrowserList);
                mergeListData(fileBrowserList);
                // After a full page the view scrolls to loadMoreSize items before the end, e.g.
                // position 15 when listData holds 25 items.
                if (listData.size() > loadMoreSize && !isLastPage) {
                    recyclerView.smoothScrollToPosition(listData.size() - loadMoreSize);
                }
                LogUtil.log("listData size = " + listData.size());
                LogUtil.log("more page list size = " + fileBrowserList.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void removeDuplicates(ArrayList<FileBrowser> fileBrowserList) {
        // Walks backwards so that removing an entry does not shift the ones still to be checked.
        for (int index = fileBrowserList.size() - 1; index >= 0; index--) {
            FileBrowser browser = fileBrowserList.get(index);
            //检查文件是否已经存在于列表中
            if (containsFileName(browser)) {
                fileBrowserList.remove(index);
            }
        }
    }

    private void mergeListData(ArrayList<FileBrowser> fileBrowserList) {
        // Merges the new files with those in listData through mergeAndGroupByDate and hands the
        // grouped result to the adapter.
        ArrayList<ListItem> dateGroupList = new ArrayList<>();
        FileOperation fileOperation = FileOperation.getInstance();
        ArrayList<FileBrowser> currentFiles = getFileBrowsers();
        fileOperation.mergeAndGroupByDate(fileBrowserList, currentFiles, dateGroupList);
        mediaAdapter.setData(dateGroupList);
    }

    /**
     * Compares by fileName, not filePath, so a downloaded file whose path was changed by
     * onEventDownloadFile still counts as present.
     */
    private boolean containsFileName(FileBrowser browser) {
        boolean found = false;
        for (int index = 0; index < listData.size(); index++) {
            ListItem item = listData.get(index);
            if (item instanceof FileBrowser) {
                if (((FileBrowser) item).fileName.equals(browser.fileName)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }


    /**
     * Returns a new list of listData's FileBrowser entries, in order, so callers may add to it
     * without changing listData.
     */
    private ArrayList<FileBrowser> getFileBrowsers() {
        ArrayList<FileBrowser> fileBrowserList = new ArrayList<>();
        for (int index = 0; index < listData.size(); index++) {
            ListItem item = listData.get(index);
            if (item instanceof FileBrowser) {
                fileBrowserList.add((FileBrowser) item);
            }
        }
        return fileBrowserList;
    }

    public void sendUriToListener(Uri uri) {
        // Does nothing once onDetach has cleared the listener.
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; any other context fails at attach
        // with a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // Pending detail and load-more runs are removed so they cannot fire after detach.
        // Unregistering from EventBus pairs with the registration in onCreate.
        mainHandler.removeCallbacks(openDetailRunnable);
        mainHandler.removeCallbacks(loadMoreRunnable);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_select_all:
                selectAll();
                break;
            case R.id.tv_cancel_select:
                exitSelectMode();
                break;
            case R.id.download_control:
                pauseIfDownloading();
                break;
            case R.id.download_bar_close:
                // Closing the bar hides it and pauses the download, and the selection stays
                // queued.
                downloadBar.setVisibility(View.GONE);
                pauseDownload();
                break;
            case R.id.ib_download: {
                // The count restarts at 0 for each run. With nothing selected the tips dialog
                // shows, and a tap while a download is running does nothing.
                downloadedCount = 0;
                if (selectedFiles != null) {
                    if (selectedFiles.size() == 0) {
                        showNoSelectionDialog();
                        return;
                    }
                    if (!downloading) {
                        showDownloadDialog();
                        downloadSelected();
                    }
                }
            }
            break;
            case R.id.ib_delete: {
                showDeleteDialog();
            }
            break;
        }
    }

    private void pauseIfDownloading() {
        if (downloading) {
            pauseDownload();
        }
    }

    private void downloadSelected() {
        // Checks in order: storage space, then WifiUtils.logWifiSsid, then an empty queue. Either
        // failed check pauses rather than dropping the queue, so the download can be resumed.
        if (StorageUtil.getAvailableSize() < 10) {
            showMessage(appContext.getString(R.string.rem_sdcard_memory_not_enough));
            pauseDownload();
        } else if (!WifiUtils.logWifiSsid(wifiManager, appContext)) {
            showMessage(appContext.getString(R.string.rem_dvr_disconnect_download_pause));
            pauseDownload();
        } else if (selectedFiles.size() == 0) {
            // An empty queue here closes the dialog and shows an already-downloaded toast; with no
            // dialog nothing happens.
            if (dialog != null) {
                dialog.dismiss();
                ToastUtils.show(getContext(), getString(R.string.xhf_already_down), 0);
            }
        } else {
            // Every queued file is marked as waiting, then only the head is requested; the rest
            // follow one at a time from onAfter.
            for (FileBrowser browser : selectedFiles) {
                browser.isWaitForDownload = true;
                browser.isDownloading = false;
                Log.i(TAG, "download: " + browser.fileName + ",path---" + browser.filePath);
            }
            currentFile = selectedFiles.get(0);
            // Every file of a run uses the same tag, so a cancel by tag hits whichever file is
            // running.
            downloadTag = "tag_download_0";
            downloadFile(downloadTag, currentFile.filePath, AppEnv.PHOTO_DIR);

        }
    }

    private void downloadFile(String tag, String url, final String destFileDir) {
        // The saved name gets the last five digits of the current time after each IMG. For
        // example, IMG_0042.JPG with a time ending in 73105 becomes IMG73105_0042.JPG, and a name
        // without IMG is kept as it is.
        String destFileName = FileUtils.getFileName(url);
        String timestamp = String.valueOf(System.currentTimeMillis());
        String timeSuffix = timestamp.substring(timestamp.length() - 5, timestamp.length());
        String saveFileName = destFileName.replace("IMG", "IMG" + timeSuffix);
        currentSavePath = destFileDir + File.separator + saveFileName;
        Log.i(TAG, "downloadVideo: currentDownloadFileBrowserSavePath---" + currentSavePath);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        OkHttpUtils.get().url(url)
                .tag(tag)
                .build().execute(new FileCallBack(destFileDir, saveFileName) {
            @Override
            public void onResponse(File response) {
                handleFile(response);
            }

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                // Marks the run and the file as active and redraws the grid before any bytes
                // arrive.
                downloading = true;
                downloadFinished = false;
                currentFile.isDownloading = true;
                currentFile.isWaitForDownload = false;
                mediaAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Call call, Exception e) {
                // A cancel from the dialog leaves the file neither waiting nor downloading. Any
                // other error, including the cancel done by a pause, marks it as waiting again. In
                // both cases the partial file at currentSavePath is deleted.
                if (cancelRequested) {
                    currentFile.isDownloading = false;
                    currentFile.isWaitForDownload = false;
                    cancelRequested = false;
                } else {
                    currentFile.isDownloading = false;
                    currentFile.isWaitForDownload = true;
                }
                FileUtils.deleteFile(currentSavePath);
                mediaAdapter.notifyDataSetChanged();
            }

            public void handleFile(File response) {
                currentFile.isDownloading = false;
                currentFile.isWaitForDownload = false;
                // Success also deselects the file and sets downLoadStatus to 1.
                currentFile.selector = false;
                currentFile.downLoadStatus = 1;
                mediaAdapter.notifyDataSetChanged();
            }

            @Override
            public void inProgress(float progress, long total) {
                // progress is read as a fraction, so 0.374 becomes 37, and the adapter redraws
                // only when this differs from lastProgress.
                int percent = (int) (progress * 100);
                if (lastProgress != percent) {
                    currentFile.progress = percent;
                    mediaAdapter.notifyDataSetChanged();
                }
                lastProgress = percent;
                downloading = true;
            }

            // Runs after both success and error, so the current file leaves the queue and the
            // chain moves on to the next selected file, unless the download was paused: then the
            // file waits at the head of the queue. A failed file is counted in the dialog just
            // like a finished one.
            @Override
            public void onAfter() {
                super.onAfter();
                downloadFinished = true;
                downloading = false;
                lastProgress = 0;
                if (downloadPaused) {
                    return;
                }
                selectedFiles.remove(currentFile);
                // When the queue is then empty, select mode ends and message 2 closes the dialog.
                progressHandler.sendEmptyMessage(1);
                if (selectedFiles.size() > 0) {
                    downloadSelected();
                } else {
                    exitSelectMode();
                    progressHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Clears the pause, shows the bar with its pause icon and progress, and restarts the chain
     * from the head of selectedFiles.
     */
    private void resumeDownload() {
        downloadPaused = false;
        downloadBar.setVisibility(View.VISIBLE);
        downloadProgress.setVisibility(View.VISIBLE);
        downloadControl.setImageResource(R.drawable.pause);
        downloadTipText.setText(appContext.getString(R.string.rem_download_dvr_data));
        downloadSelected();
    }

    /**
     * 恢复在数据列表中被移除的视频与照片
     */
    private void restoreRemovedFiles() {
        // Adds removedFiles back to the files in listData, empties removedFiles, and hands the
        // regrouped list to the adapter.
        ArrayList<ListItem> dateGroupList = new ArrayList<>();
        ArrayList<FileBrowser> fileBrowserList = getFileBrowsers();
        fileBrowserList.addAll(removedFiles);
        removedFiles.clear();
        FileOperation fileOperation = FileOperation.getInstance();
        fileOperation.groupByDate(fileBrowserList, dateGroupList);
        mediaAdapter.setData(dateGroupList);
    }

    private void showDownloadDialog() {
        // An empty selection shows no dialog.
        if (selectedFiles.size() == 0) {
            return;
        }
        dialog = new AlertDialog.Builder(getActivity()).create();
        View dialogView = View.inflate(getContext(), R.layout.dialog_xhf_r1001, null);
        dialog.setView(dialogView, 0, 0, 0, 0);
        ImageView dialogImage = (ImageView) dialogView.findViewById(R.id.dialog_xhf_img);
        TextView dialogContent = (TextView) dialogView.findViewById(R.id.dialog_xhf_tv1);
        dialogCountText = (TextView) dialogView.findViewById(R.id.dialog_xhf_tv2);
        Button buttonCancel = (Button) dialogView.findViewById(R.id.dialog_xhf_no);
        Button buttonSure = (Button) dialogView.findViewById(R.id.dialog_xhf_ok);
        // One file shows the single-file text, hides the counter and leaves downloadTotal
        // unchanged. Several files set downloadTotal and start the counter at (0/n)...
        if (selectedFiles.size() == 1) {
            dialogContent.setText(R.string.xhf_img_down_single_tips);
            dialogCountText.setVisibility(View.GONE);
        } else {
            dialogContent.setText(R.string.xhf_img_down_tips);
            downloadTotal = selectedFiles.size();
            dialogCountText.setText("(" + downloadedCount + "/" + selectedFiles.size() + ")...");
        }
        // With the OK button hidden and the dialog not cancelable, it closes only through the
        // cancel button or message 2 at the end of the run.
        buttonSure.setVisibility(View.GONE);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Cancelling marks the cancel so that onError can tell it apart from a network
                // failure, and ends a paused download.
                if (downloading && !downloadFinished) {
                    OkHttpUtils.getInstance().cancelTag(downloadTag);
                    cancelRequested = true;
                }
                downloadPaused = false;
                // exitSelectMode empties selectedFiles, so the onAfter of the cancelled request
                // finds the queue empty and starts no further file.
                mainHandler.removeCallbacks(loadMoreRunnable);
                exitSelectMode();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    private void showDeleteDialog() {
        // An empty selection shows the tips dialog instead.
        if (selectedFiles.size() == 0) {
            showNoSelectionDialog();
            return;
        }
        dialog = new AlertDialog.Builder(getActivity()).create();
        View dialogView = View.inflate(getContext(), R.layout.dialog_xhf_r1001, null);
        dialog.setView(dialogView, 0, 0, 0, 0);
        ImageView dialogImage = (ImageView) dialogView.findViewById(R.id.dialog_xhf_img);
        TextView dialogContent = (TextView) dialogView.findViewById(R.id.dialog_xhf_tv1);
        dialogCountText = (TextView) dialogView.findViewById(R.id.dialog_xhf_tv2);
        Button buttonCancel = (Button) dialogView.findViewById(R.id.dialog_xhf_no);
        Button buttonSure = (Button) dialogView.findViewById(R.id.dialog_xhf_ok);
        dialogImage.setImageResource(R.drawable.delete_icon);
        dialogContent.setText(R.string.xhf_delete_tips);
        dialogCountText.setVisibility(View.GONE);
        buttonSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // deleting blocks taps, long presses and refreshes until the chain ends, and the
                // chain starts with the head of the queue.
                deleting = true;
                deleteFile(selectedFiles.get(0));
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showNoSelectionDialog() {
        // Tips dialog with only an OK button, used when a download or delete is asked for with
        // nothing selected.
        dialog = new AlertDialog.Builder(getActivity()).create();
        View dialogView = View.inflate(getContext(), R.layout.dialog_xhf_r1001, null);
        dialog.setView(dialogView, 0, 0, 0, 0);
        ImageView dialogImage = (ImageView) dialogView.findViewById(R.id.dialog_xhf_img);
        TextView dialogContent = (TextView) dialogView.findViewById(R.id.dialog_xhf_tv1);
        dialogCountText = (TextView) dialogView.findViewById(R.id.dialog_xhf_tv2);
        Button buttonCancel = (Button) dialogView.findViewById(R.id.dialog_xhf_no);
        Button buttonSure = (Button) dialogView.findViewById(R.id.dialog_xhf_ok);
        buttonCancel.setVisibility(View.GONE);
        dialogImage.setImageResource(R.drawable.tips1);
        dialogContent.setText(R.string.xhf_tips);
        dialogCountText.setVisibility(View.GONE);
        buttonSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void deleteFile(final FileBrowser browser) {
        // The local copy is looked up under AppConstant.LOCAL_DIR by fileName, and devicePath is
        // filePath without its first 17 characters.
        final String destFilePath = AppConstant.LOCAL_DIR + File.separator + browser.fileName;
        String uri = browser.filePath;
        final String devicePath = uri.substring(17, uri.length());
        Log.i(TAG, "deleteFile: ---" + devicePath);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        // Sent under del_tag, which onPause cancels while a delete chain runs.
        CameraProvider.getInstance().deleteFile(appContext, devicePath, "del_tag", new StringCallback() {
            @Override
            public void onResponse(String response) {
                handleResponse(response);
            }

            @Override
            public void onError(Call call, Exception e) {

            }

            public void handleResponse(String response) {
                LogUtil.log("delSingleFile onResponse=" + response);
            }

            @Override
            public void onAfter() {
                super.onAfter();
                //本地删除
                if (!browser.filePath.startsWith("http")) {
                    FileUtils.deleteFile(browser.filePath);
                }
                // The copy under LOCAL_DIR is deleted in every case. The file then leaves the
                // queue and leaves listData with source 1.
                FileUtils.deleteFile(destFilePath);
                selectedFiles.remove(browser);
                removeFileItem(browser, 1);
                // Cleared before the next delete, which sets it again.
                DvrApp.isRequesting = false;

                // Each delete starts from the previous one's onAfter, so the device gets one
                // delete request at a time. When the queue empties, the grid is regrouped from
                // listData and select mode ends.
                if (selectedFiles.size() > 0) {
                    mediaAdapter.notifyDataSetChanged();
                    deleteFile(selectedFiles.get(0));
                } else {
                    deleting = false;
                    reloadAdapterData();
                    exitSelectMode();
                }
            }
        });
    }

    private void reloadAdapterData() {
        // Regroups the files left in listData and hands the new list to the adapter.
        ArrayList<FileBrowser> fileBrowserList = getFileBrowsers();
        ArrayList<ListItem> dateGroupList = new ArrayList<>();
        FileOperation fileOperation = FileOperation.getInstance();
        fileOperation.groupByDate(fileBrowserList, dateGroupList);
        mediaAdapter.setData(dateGroupList);
    }

    private String getDeleteConfirmText() {
        return appContext.getString(R.string.sure_delete_photo);
    }

    public void enterSelectMode() {
        // Shows the selector on every file and keeps any earlier selection.
        selectMode = true;
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                ((FileBrowser) item).showSelector = true;
            }
        }
        mediaAdapter.notifyDataSetChanged();
    }

    private void exitSelectMode() {
        // Clears the selection and every file's selector flags and hides the toolbar. It also
        // closes the download and delete runs and comes first in a camera switch.
        selectMode = false;
        selectedFiles.clear();
        toolBar.setVisibility(View.GONE);
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                FileBrowser f = (FileBrowser) item;
                f.showSelector = false;
                f.selector = false;
            }
        }
        mediaAdapter.notifyDataSetChanged();
    }

    private void selectAll() {
        // Clearing first keeps each file in the queue only once, in list order.
        selectedFiles.clear();
        selectMode = true;
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                FileBrowser f = (FileBrowser) item;
                f.showSelector = true;
                f.selector = true;
                selectedFiles.add(f);
            }
        }
        mediaAdapter.notifyDataSetChanged();
    }

    private void pauseDownload() {
        // downloadPaused makes the running request's onAfter keep its file queued. The bar
        // switches to the download icon and the pause text before the request is cancelled by
        // downloadTag.
        downloading = false;
        downloadPaused = true;
        downloadProgress.setVisibility(View.GONE);
        downloadControl.setImageResource(R.drawable.download);
        downloadTipText.setText(appContext.getString(R.string.rem_download_pause));
        OkHttpUtils.getInstance().cancelTag(downloadTag);
    }

    /**
     * Shows the photos of camera 0 (front) or 1 (rear) in place of the list, paged from the start.
     */
    public void switchCamera(int camera) {
        // Select mode ends first. Setting pageIndex to -1 lets the next full first page set it to
        // 1, and the grid is emptied before initFirstData, which loads only when playbackReady is
        // true.
        exitSelectMode();
        loadMode = camera;
        pageIndex = -1;
        mediaAdapter.setData(new ArrayList<ListItem>());
        initFirstData();
    }

    public void showToolBar() {
        toolBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mediaAdapter != null) {
            // Stops the adapter's own loading, cancels a running delete request and any pending
            // load-more, clears the page-load state, and pauses a download so that onResume can
            // restart it.
            mediaAdapter.cancelLoading();
        }

        if (deleting) {
            OkHttpUtils.getInstance().cancelTag("del_tag");
        }
        if (loading) {
            recyclerView.setLoading(false);
            loading = false;
        }
        if (downloading) {
            pauseDownload();
        }

        if (downloading) {
            pauseDownload();
        }
        mainHandler.removeCallbacks(loadMoreRunnable);
        LogUtil.log("==============cycle fag pause");
    }

    Runnable openDetailRunnable = new Runnable() {
        @Override
        public void run() {
            // Opens the detail screen at the index stored by the last tap, with the photo
            // directory.
            Intent intent = new Intent(getActivity(), ImageDetailsActivity.class);
            intent.putExtra("image_position", imagePosition);
            intent.putExtra("dir", AppEnv.PHOTO_DIR);
            startActivity(intent);
            isDeleted = false;
        }
    };

    public static List<FileBrowser> getCachedFiles() {
        // Returns null rather than an empty list when no tap has filled the shared list yet, or
        // when it is empty.
        if (sharedFileList != null && sharedFileList.size() > 0) {
            return sharedFileList;
        }
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
