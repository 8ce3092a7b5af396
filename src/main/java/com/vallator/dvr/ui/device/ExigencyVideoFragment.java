/*
 * Shows the event video files stored on the connected device as a two-column grid grouped by date,
 * and lets the user play, select, download and delete them, or switch between camera 0 and 1. A
 * pull or an auto-load fetches a page of file-list XML through CameraProvider. FileBrowserParser
 * and FileOperation turn it into dated entries, which are merged with the file entries already in
 * items and handed to MediaAdapter. Every device request first cancels any call tagged
 * "heartbeat", and most are skipped while the app-wide flags DvrApp.isDeviceBusy or
 * DvrApp.isRequesting are set. Downloads and deletes work through selectedFiles as a queue: each
 * callback's onAfter removes the head and starts the next, and emptying the queue ends the chain.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.footer.SinaFootView;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.vallator.dvr.BaseFragment;
import com.vallator.dvr.R;
import com.vallator.dvr.adapter.MediaAdapter;
import com.vallator.dvr.app.DvrApp;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;
import com.vallator.dvr.event.DeleteFileEvent;
import com.vallator.dvr.event.DownloadFileEvent;
import com.vallator.dvr.ui.activity.VideoPlayerActivity;
import com.vallator.dvr.ui.fragment.OnFragmentInteractionListener;
import com.vallator.dvr.ui.widget.AutoLoadRecyclerView;
import com.vallator.dvr.ui.widget.SpaceItemDecoration;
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
import dvr.oneed.com.ait_wifi_lib.config.DeviceConfig;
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
 * 【紧急事件管理】
 */
public class ExigencyVideoFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "ExigencyVideoFragment";
    public static final int TYPE_EXIGENCY = 1;
    /**
     * Static, so every instance sees the value passed to the most recent newInstance call rather
     * than one stored in its own arguments.
     */
    private static int sArgType;
    SinaRefreshView refreshHeader;
    SinaFootView footView;
    public MediaAdapter adapter;
    /**
     * Becomes true only once the device answers "OK" to enterPlaybackMode. The pull-to-refresh
     * handler uses it to choose between loading the list and switching modes first, and
     * refreshIfReady checks it.
     */
    public boolean playbackReady;
    Handler mainHandler;
    private TwinklingRefreshLayout refreshLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private AutoLoadRecyclerView recyclerView;
    private OnFragmentInteractionListener listener;
    private Context appContext;
    /**
     * Set once the first page has been parsed, so refreshIfReady loads only once.
     */
    private boolean dataLoaded = false;
    /**
     * Stays -1 until handleFirstPage sets it to 1. appendPage increments it after each full page,
     * and loadNextPage derives the request offset from it.
     */
    private int currentPage = -1;
    /**
     * The first request asks for 8 files and every later one for 6. With currentPage at 1 the next
     * offset is 6*(1-1)+8 = 8, and after one full extra page it is 6*(2-1)+8 = 14.
     */
    private int firstPageSize = 8;
    private int pageSize = 6;
    /**
     * Set when a reply holds fewer files than requested. It stops both the pull-up and the
     * auto-load paths from asking again until a first-page reload clears it.
     */
    private boolean reachedEnd = false;
    /**
     * While true, taps toggle selection instead of opening the player, and refresh and load-more
     * do nothing.
     */
    private boolean selectMode = false;
    /**
     * True from the delete confirmation until the last queued delete finishes. It blocks taps,
     * refresh and load-more, and tells onPause to cancel the "del_tag" request.
     */
    private boolean isDeleting = false;
    /**
     * True while a list request is pending. Item taps are ignored until the request's onAfter or
     * an early busy return clears it.
     */
    private boolean loading = false;
    /**
     * Set only by removeBrowser for a delete reported through DeleteFileEvent, so onResume
     * regroups the list. Opening the player clears it.
     */
    private boolean isDeleted = false;//删除标识
    /**
     * Number of files finished in the current download dialog. showDownloadDialog resets it and
     * progressHandler message 1 increments it.
     */
    private int downloadedCount = 0;
    /**
     * Last whole percent shown, so the adapter is notified only when the integer value changes.
     */
    private int lastProgress = 0;
    /**
     * True from a download's onBefore until its onAfter. The select, delete, cancel and download
     * buttons are ignored while it is set.
     */
    private boolean downloading = false;
    private boolean downloadFinished = false;
    /**
     * Marks a download stopped by the user, so onError clears the file's waiting flag instead of
     * leaving it queued.
     */
    private boolean cancelDownload = false;
    /**
     * Set by onPause when it stops a running download. The download's onAfter then keeps the file
     * at the head of selectedFiles, and onResume starts it again.
     */
    private boolean downloadRetry = false;
    private ArrayList<ListItem> items;
    private WifiManager wifiManager;
    /**
     * The file last tapped outside select mode.
     */
    private FileBrowser selectedBrowser;
    /**
     * Selection in tap order. Its first element is always the file being downloaded or deleted
     * next, and removing entries from it drives both chains forward.
     */
    private List<FileBrowser> selectedFiles;
    private View shareToolBar;
    private TextView downloadButton;
    private TextView deleteButton;
    private TextView tvCancelSelect;
    private TextView tvSelectAll;
    private TextView tvSwitchFiles;

    /**
     * Request tag of the running download, used by every cancelTag call for it. downloadSelected
     * always sets the same value.
     */
    private String currentDownloadTag;
    /**
     * Local target of the running download, so onError can delete the partial file.
     */
    private String currentSavePath;
    /**
     * The queue head being downloaded. All FileCallBack methods update this entry rather than a
     * captured one.
     */
    private FileBrowser currentDownloadBrowser;
    /**
     * Denominator of the dialog counter. It is set only when more than one file is selected, since
     * the counter is hidden for a single file.
     */
    private int totalDownloadCount;
    private TextView dialogCountText;
    /**
     * Whichever dialog was shown last. The download, no-selection and delete dialogs all reassign
     * it, and progressHandler dismisses whatever it holds.
     */
    private AlertDialog dialog;

    /**
     * Builds the fragment without an arguments bundle and stores argType in the shared static
     * field.
     */
    public static ExigencyVideoFragment newInstance(int argType) {
        ExigencyVideoFragment fragment = new ExigencyVideoFragment();
        sArgType = argType;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDetach so event callbacks stop once the fragment leaves
        // its activity.
        EventBus.getDefault().register(this);
        // Runs the delayed load-more and busy-tap runnables on the UI thread. onPause and onDetach
        // remove the pending load.
        mainHandler = new Handler(Looper.getMainLooper());


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_exigency_video, container, false);
        // initData must run first because initViews builds the adapter over items and appContext.
        initData();
        initViews(v);
        return v;
    }

    private void initData() {
        items = new ArrayList<>();
        selectedFiles = new ArrayList<>();
        appContext = DvrApp.getInstance().getApplicationContext();
        wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    private void initViews(View v) {
        shareToolBar = v.findViewById(R.id.share_tool_bar);
        downloadButton = (TextView) v.findViewById(R.id.ib_download);
        deleteButton = (TextView) v.findViewById(R.id.ib_delete);

        tvCancelSelect = (TextView) v.findViewById(R.id.tv_cancel_select);
        tvSelectAll = (TextView) v.findViewById(R.id.tv_select_all);
        tvSwitchFiles = (TextView) v.findViewById(R.id.tv_switch_files);
        downloadButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        tvCancelSelect.setOnClickListener(this);
        tvSelectAll.setOnClickListener(this);
        tvSwitchFiles.setOnClickListener(this);

        //refresh layout
        refreshLayout = (TwinklingRefreshLayout) v.findViewById(R.id.refresh);
        refreshHeader = new SinaRefreshView(getContext());
        refreshHeader.setArrowResource(R.drawable.ptr_rotate_arrow);
        refreshLayout.setHeaderView(refreshHeader);
        footView = new SinaFootView(getContext());
        refreshLayout.setBottomView(footView);

        //RecyclerView
        recyclerView = (AutoLoadRecyclerView) v.findViewById(R.id.xrv_media);

        // The list callbacks share this fragment's state. Taps are ignored while a delete chain or
        // a list load is running.
        adapter = new MediaAdapter(items, appContext, new MediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, FileBrowser fileBrowser) {
                if (isDeleting || loading) return;
                if (selectMode) {
                    // Both checks read selector before it is toggled, so they act only when an
                    // already selected file is deselected. A queued file stops waiting, and the
                    // file being fetched has its request cancelled with cancelDownload set, so
                    // onError does not mark it waiting again.
                    if (fileBrowser.selector && fileBrowser.isWaitForDownload) {
                        fileBrowser.isWaitForDownload = false;
                    }
                    if (fileBrowser.selector && fileBrowser.isDownloading) {
                        fileBrowser.isDownloading = false;
                        fileBrowser.progress = 0;
                        OkHttpUtils.getInstance().cancelTag(currentDownloadTag);
                        cancelDownload = true;
                    }
                    // The selector flag and selectedFiles change together, so a file is added once
                    // when selected and removed once when deselected.
                    fileBrowser.selector = !fileBrowser.selector;
                    adapter.notifyItemChanged(position);
                    if (fileBrowser.selector) {
                        selectedFiles.add(fileBrowser);
                    } else {
                        selectedFiles.remove(fileBrowser);
                    }
                } else {
                    selectedBrowser = fileBrowser;
                    // While the device is busy or another request is in flight, the player is not
                    // opened; only a delayed runnable is posted.
                    if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
                        mainHandler.postDelayed(noOpRunnable, 3000);
                    } else {
                        // The player receives the file entry itself plus the event directory and
                        // the "exigency" type string.
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.putExtra("localMediaFile", fileBrowser);
                        intent.putExtra("dir", DeviceConfig.EVENT_DIR);
                        intent.putExtra("file_type", "exigency");
                        startActivity(intent);
                        // Cleared here so the next onResume regroups the list only if a delete
                        // event arrives while the player is showing.
                        isDeleted = false;
                    }
                }
            }
        });
        adapter.setOnItemLongClickListener(new MediaAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position, FileBrowser fileBrowser) {
                if (isDeleting || loading) return;

                // Entering select mode first shows the check boxes on every file. The toggle below
                // then follows the same rules as a tap, so long-pressing a selected file deselects
                // it.
                enterSelectMode();
                if (fileBrowser.selector && fileBrowser.isWaitForDownload) {
                    fileBrowser.isWaitForDownload = false;
                }
                if (fileBrowser.selector && fileBrowser.isDownloading) {
                    fileBrowser.isDownloading = false;
                    fileBrowser.progress = 0;
                    OkHttpUtils.getInstance().cancelTag(currentDownloadTag);
                    cancelDownload = true;
                }

                fileBrowser.selector = !fileBrowser.selector;
                adapter.notifyItemChanged(position);
                if (fileBrowser.selector) {
                    selectedFiles.add(fileBrowser);
                } else {
                    selectedFiles.remove(fileBrowser);
                }

                // hide the toolbar if there is no any selected file.
                if (selectedFiles.size() == 0) {
                    exitSelectMode();
                } else {
                    showToolBar();
                }
            }
        });
        adapter.setMediaViewMode(1);

        // Two columns: file cells take one span, while date headers and the footer take both so
        // each starts a new row. Any other view type takes one.
        GridLayoutManager manager = new GridLayoutManager(DvrApp.getInstance().getApplicationContext(), 2);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItemViewType(position) == MediaAdapter.TYPE_FILE) {
                    return 1;
                } else if (adapter.getItemViewType(position) == MediaAdapter.TYPE_DATE
                        || adapter.getItemViewType(position) == MediaAdapter.TYPE_FOOTER) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(manager);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.dimen_4dp);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacingInPixels));

        recyclerView.setAdapter(adapter);
        // Pull-down and pull-up both wait a fixed delay, close the indicator, and then decide
        // whether to request anything.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                // The work runs after 1.5 s on the thread that created this Handler. The header
                // closes first, and nothing reloads in select mode or while deleting. Without
                // confirmed playback mode, switchToPlaybackMode is tried, and it loads the first
                // page itself on success.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishRefreshing();
                        if (selectMode || isDeleting) {
                            return;
                        }
                        if (playbackReady) {
                            refreshFirstPage();
                        } else {
                            switchToPlaybackMode();
                        }
                    }
                }, 1500);
            }

            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.finishLoadmore();
                        // After a 0.5 s wait, pull-up requests the next page only if more may
                        // remain and no selection or delete is active.
                        if (reachedEnd || selectMode || isDeleting) {
                            return;
                        }
                        // The busy check is made here as well as in loadNextPage, so the footer
                        // shows the loading state only when a request will really start.
                        if (!DvrApp.isDeviceBusy && !DvrApp.isRequesting) {
                            adapter.setFooterState(MediaAdapter.FOOTER_LOADING);
                            recyclerView.setLoading(true);
                            loading = true;
                            loadNextPage(3, cameraId);
                        } else {
                            recyclerView.setLoading(false);
                            loading = false;
                            showToast(getString(R.string.dvr_system_busy));
                            adapter.setFooterState(MediaAdapter.FOOTER_BUSY);
                        }
                    }
                }, 500);
            }

            @Override
            public void onFinishRefresh() {
                super.onFinishRefresh();
                // Stamps the header with the time of the refresh that just closed.
                refreshHeader.setLastUpdateTime();
            }
        });

        // Auto-load fires when the list nears its end and waits 2 s through loadMoreRunnable.
        // onPause, onDetach and cancelling the download dialog remove that pending post.
        recyclerView.setOnLoadListener(new AutoLoadRecyclerView.OnLoadListener() {
            @Override
            public void onLoad() {
                // As the pull-up: nothing past the end, in select mode or while deleting, and one
                // load at a time (loadNextPage lets the list ask again).
                if (reachedEnd || selectMode || isDeleting) {
                    return;
                }
                recyclerView.setLoading(true);
                loading = true;
                // The recycler and the loading flag are marked busy before the post, so repeated
                // triggers are ignored until loadNextPage finishes or bails out.
                mainHandler.postDelayed(loadMoreRunnable, 2000);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    /**
     * Public entry that loads the first page once playback mode is confirmed and nothing has been
     * loaded yet. Repeated calls after a successful load do nothing.
     */
    public void refreshIfReady() {
        if (playbackReady && !dataLoaded) {
            refreshFirstPage();
        }
    }

    /**
     * Sets loading so taps are ignored. loadFirstPage clears it on its busy return or in the
     * request's onAfter.
     */
    private void refreshFirstPage() {
        loading = true;
        // The same type code 3 and the current cameraId are sent by every list request in this
        // class.
        loadFirstPage(3, cameraId);
    }

    private void switchToPlaybackMode() {
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        // Only a response containing "OK" counts as success. It records playback mode in
        // ConfigStore and triggers the first load. Errors are ignored, so playbackReady stays false
        // and the next pull retries.
        CameraProvider.getInstance().enterPlaybackMode(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String s) {
                if (s != null && s.contains("OK")) {
                    ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_playback");
                    playbackReady = true;
                    refreshFirstPage();
                }
            }

            @Override
            public void onAfter() {
                super.onAfter();
            }
        });
    }


    @Override
    public void onResume() {
        // Regroups the list after a delete event from elsewhere, then resumes a download that
        // onPause stopped.
        super.onResume();
        if (isDeleted) {
            refreshLocalItems();
            LogUtil.info("2. isDeleted:" + isDeleted);
        }
        if (downloadRetry) {
            // Cleared before restarting so the new download's onAfter removes its file normally.
            // The stopped file is still first in selectedFiles because its onAfter returned early.
            downloadRetry = false;
            downloadSelected();
        }
    }

    /**
     * Rebuilds the grouped list from the file entries already held, without a network request.
     */
    private void refreshLocalItems() {
        ArrayList<ListItem> tempList = new ArrayList<ListItem>();
        ArrayList<FileBrowser> allList = getFileBrowsers();
        FileOperation.getInstance().groupByDate(allList, tempList);
        adapter.setData(tempList);
    }

    /**
     * Appends every file entry of items to the given list, then returns the first index in that
     * list whose filePath equals the browser's, or -1 if there is none.
     */
    private int indexOfBrowser(ArrayList<FileBrowser> list, FileBrowser browser) {
        for (ListItem item : items) {
            if (item instanceof FileBrowser) {
                list.add((FileBrowser) item);
            }
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).filePath.equals(browser.filePath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs on the main thread. Source 0 marks the list for regrouping on the next onResume rather
     * than regrouping now.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDeleteFile(DeleteFileEvent event) {
        removeBrowser(event.file, 0);
        LogUtil.info("Exigency onEventDeleteFile:" + new Gson().toJson(event.file));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadFile(DownloadFileEvent event) {
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item instanceof FileBrowser && ((FileBrowser) item).fileName.equals(event.browser.fileName)) {
                ((FileBrowser) item).downLoadStatus = 1;
                ((FileBrowser) item).filePath = event.filePath;
                break;
            }
        }
        LogUtil.info("download file event: " + event.filePath);
        LogUtil.info("file name:" + event.browser.fileName);
    }

    /**
     * Removes the first entry whose filePath matches, if any. Source 0 is a delete reported by an
     * event and sets isDeleted. Source 1 is this fragment's own delete chain, which regroups the
     * list itself in refreshAfterDelete.
     */
    private void removeBrowser(FileBrowser browser, int source) {
        int targetIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item instanceof FileBrowser && ((FileBrowser) item).filePath.equals(browser.filePath)) {
                targetIndex = i;
                break;
            }
        }
        if (targetIndex >= 0 && items.size() > 0) {
            items.remove(targetIndex);
            if (source == 0) {
                isDeleted = true;
                LogUtil.info("1. Exigency isDeleted:" + isDeleted);
            }
        }
    }

    /**
     * Requests files from offset 0 up to firstPageSize, under the tag "load_data", for the given
     * camera.
     */
    private void loadFirstPage(int type, int cameraId) {
        // When the device is busy, loading is cleared so taps work again, and no request is sent.
        if ( DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            loading = false;
            showToast(getString(R.string.dvr_system_busy));
            return;
        }
        LogUtil.debug(adapter.getFooterStatus() + "---ex---loadFirstPage--" + DvrApp.isRequesting);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        // Set before the call and again in onBefore. onAfter clears it on every outcome, error
        // included.
        DvrApp.isRequesting = true;
        CameraProvider.getInstance().requestFileList(DvrApp.getInstance().getApplicationContext(), type, 0, firstPageSize,
                new StringCallback() {

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        DvrApp.isRequesting = true;
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        showToast(appContext.getString(R.string.rem_data_load_fail_retry));
                    }

                    @Override
                    public void onResponse(String s) {
                        LogUtil.info("ex-loadFirstPage-------" + s);
                        // A null body or the device's HTTP 404 page is not parsed. onAfter still
                        // clears the flags, so the old list stays on screen.
                        if (s == null || s.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                            return;
                        }
                        handleFirstPage(s, 200);
                        DvrApp.isRequesting = false;
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        loading = false;
                        DvrApp.isRequesting = false;
                    }
                }, "load_data", cameraId);
    }

    private void handleFirstPage(String s, int status) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        FileOperation operation = FileOperation.getInstance();
        ByteArrayInputStream input = null;
        ArrayList<ListItem> result = new ArrayList<>();

        try {
            // items is cleared once the reply is parsed. The merge below therefore sees only local
            // entries from getFileBrowsers, which is now empty, and the adapter receives the fresh
            // list. If parsing throws, the list is kept.
            input = new ByteArrayInputStream(s.getBytes("UTF-8"));
            ArrayList<FileBrowser> list = parser.parseFileList(input);
            items.clear();
            // Duplicates are dropped from the reply before it is merged with the file entries
            // still in items.
            ArrayList<FileBrowser> distinctList = operation.distinctVideos(list);
            ArrayList<FileBrowser> browsers = getFileBrowsers();
            operation.mergeAndGroupByDate(distinctList, browsers, result);


            adapter.setData(result);

            // A reply shorter than firstPageSize ends paging. The footer reads "no more" only when
            // items holds at least firstPageSize entries; otherwise no footer is shown.
            if (list.size() < firstPageSize) {
                reachedEnd = true;
                if (items.size() >= firstPageSize) {
                    adapter.setFooterState(MediaAdapter.FOOTER_NO_MORE);
                } else {
                    adapter.setFooterState(MediaAdapter.FOOTER_NONE);
                }
            } else {
                reachedEnd = false;
            }
            // Page 1 is done, so the next offset is 6*(1-1)+8 = 8.
            currentPage = 1;
            dataLoaded = true;
            LogUtil.info("first page size = " + list.size());
            LogUtil.info("listData size = " + items.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void loadNextPage(int type, int cameraId) {
        // A busy device stops the load before any request and resets the recycler, the loading
        // flag and the footer, so a later scroll can retry.
        if ( DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            recyclerView.setLoading(false);
            loading = false;
            showToast(getString(R.string.dvr_system_busy));
            adapter.setFooterState(MediaAdapter.FOOTER_BUSY);
            return;
        }
        // The offset skips the first page and every full page since. With currentPage 3 it is
        // 6*2+8 = 20.
        int from = pageSize * (currentPage - 1) + firstPageSize;
        LogUtil.debug(adapter.getFooterStatus() + "---type---loadMoreData--" + DvrApp.isRequesting);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        CameraProvider.getInstance().requestFileList(DvrApp.getInstance().getApplicationContext(), type, from, pageSize,
                new StringCallback() {

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        DvrApp.isRequesting = true;
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        showToast(appContext.getString(R.string.rem_data_load_fail_retry));
                    }

                    @Override
                    public void onResponse(String s) {
                        LogUtil.info("ex-loadMoreData-------" + s);
                        if (s == null || s.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                            return;
                        }
                        // appendPage advances currentPage only when the reply is a full page, so a
                        // short or failed reply is requested again from the same offset.
                        appendPage(s);
                        DvrApp.isRequesting = false;
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        recyclerView.setLoading(false);
                        loading = false;
                        DvrApp.isRequesting = false;
                        // Runs after every reply, so the footer finally reflects reachedEnd
                        // whatever the outcome was.
                        adapter.setFooterState(reachedEnd ? MediaAdapter.FOOTER_NO_MORE : MediaAdapter.FOOTER_NONE);
                    }
                }, "load_data", cameraId);
        LogUtil.info("page =" + currentPage + ",from=" + from);
    }

    /**
     * Parses one extra page, updates the paging state, drops files already listed, and merges the
     * rest into the grouped list.
     */
    private void appendPage(String s) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        ByteArrayInputStream input = null;
        try {
            input = new ByteArrayInputStream(s.getBytes("UTF-8"));

            ArrayList<FileBrowser> browserList = parser.parseFileList(input);

            // A page of at least pageSize files may have more after it. A shorter one, for example
            // 4 of 6, ends paging.
            if (browserList != null && browserList.size() >= pageSize) {
                reachedEnd = false;
                currentPage += 1;
            } else {
                reachedEnd = true;
                adapter.setFooterState(MediaAdapter.FOOTER_NO_MORE);
            }
            LogUtil.info("1. more page list size = " + browserList.size());

            // Duplicates are removed by fileName against items before merging, so a page that
            // overlaps earlier ones adds nothing twice.
            removeExisting(browserList);
            mergeIntoAdapter(browserList);

            // Only when more pages remain is the list scrolled to the first of the newest entries.
            // With 20 entries that is position 14.
            if (items.size() > pageSize) {
                if (!reachedEnd) {
                    recyclerView.smoothScrollToPosition(items.size() - pageSize);
                }
            }
            LogUtil.info("listData size = " + items.size());
            LogUtil.info("2. more page list size = " + browserList.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Merges the new files with the file entries already in items, regroups them by date, and
     * replaces the adapter's data.
     */
    private void mergeIntoAdapter(ArrayList<FileBrowser> browserList) {
        ArrayList<ListItem> result = new ArrayList<>();
        ArrayList<FileBrowser> oldList = getFileBrowsers();
        FileOperation.getInstance().mergeAndGroupByDate(browserList, oldList, result);
        adapter.setData(result);
    }

    /**
     * Walks backwards so each removal does not shift entries that are still to be checked.
     */
    private void removeExisting(ArrayList<FileBrowser> browserList) {
        for (int i = browserList.size() - 1; i >= 0; i--) {
            if (containsFileName(browserList.get(i))) {
                browserList.remove(i);
            }
        }
    }

    /**
     * Linear scan of items by fileName. Date and footer entries are skipped.
     */
    private boolean containsFileName(FileBrowser browser) {
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item instanceof FileBrowser && ((FileBrowser) item).fileName.equals(browser.fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list holding only the file entries of items, in order, leaving out date and
     * footer entries.
     */
    private ArrayList<FileBrowser> getFileBrowsers() {
        ArrayList<FileBrowser> oldDataList = new ArrayList<FileBrowser>();
        for (int i = 0; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item instanceof FileBrowser) {
                oldDataList.add((FileBrowser) item);
            }
        }
        return oldDataList;
    }

    /**
     * Forwards the URI to the host activity, if one is still attached.
     */
    public void onUriChanged(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching throws.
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
        // Drops pending posts before the fragment loses its activity, then stops event delivery
        // registered in onCreate.
        mainHandler.removeCallbacks(noOpRunnable);
        mainHandler.removeCallbacks(loadMoreRunnable);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // Download, delete, cancel and select-all are ignored while a download runs. The camera
        // switch is always handled.
        switch (v.getId()) {
            case R.id.ib_download://下载
                if (selectedFiles != null) {
                    // With nothing selected a notice is shown. Otherwise the dialog is built
                    // before the first download, so dialogCountText exists when progressHandler
                    // updates it.
                    if (selectedFiles.size()==0) {
                        showNoSelectionDialog();
                        return;
                    } else if (!downloading) {
                        showDownloadDialog();
                        downloadSelected();
                    }
                }
                break;
            case R.id.ib_delete://删除
                if (!downloading) {
                    showDeleteDialog();
                }
                break;
            case R.id.tv_cancel_select://取消
                if (!downloading) {
                    exitSelectMode();
                }
                break;
            case R.id.tv_select_all://全选
                if (!downloading) {
                    selectAll();
                }
                break;
            case R.id.tv_switch_files://前后切换
                Log.i(TAG, "onClick: 前后切换");
                switchCamera();
                break;
        }
    }

    /**
     * Marks every selected file as waiting, then starts the head of the queue. Each download's
     * onAfter calls this again for the next file. With an empty queue it closes the dialog and
     * toasts, if a dialog exists.
     */
    private void downloadSelected() {
        if (selectedFiles.size() == 0) {
            if (dialog != null) {
                dialog.dismiss();
                ToastUtils.show(getContext(), getString(R.string.xhf_already_down), Toast.LENGTH_SHORT);
            }
            return;
        }

        for (FileBrowser selectedFile : selectedFiles) {
            selectedFile.isWaitForDownload = true;
            selectedFile.isDownloading = false;
        }
        adapter.notifyDataSetChanged();

        currentDownloadBrowser = selectedFiles.get(0);
        currentDownloadTag = "tag_download_0";
        downloadFile(currentDownloadTag, currentDownloadBrowser.filePath, DeviceConfig.EVENT_DIR);
    }

    private void downloadFile(String tag, String fileUrl, String dir) {
        // Below 100 on the StorageUtil measure, or without the device's Wi-Fi, nothing starts. No
        // callback runs, so the files stay queued and marked waiting.
        if (StorageUtil.getAvailableSize() < 100) {
            showToast(appContext.getString(R.string.rem_sdcard_memory_not_enough));
            return;
        }

        if (!WifiUtils.logWifiSsid(wifiManager, appContext)) {
            showToast(appContext.getString(R.string.rem_dvr_disconnect_download_pause));
            return;
        }
        String fileName = FileUtils.getFileName(fileUrl);

        // Inserts the last five digits of the current time after every "EMER" in the name, so
        // repeated downloads of one file get different names. If the time ends in 04321, "EMER"
        // becomes "EMER04321". Names without it are kept as they are.
        String timestamp = String.valueOf(System.currentTimeMillis());

        // append the last five digits of the current time after "EMER"
        String saveFileName = fileName.replace("EMER", "EMER" + timestamp.substring(timestamp.length() - 5, timestamp.length()));
        currentSavePath = dir + File.separator + saveFileName;
        Log.i(TAG, "downloadVideo: currentDownloadFileBrowserSavePath---" + currentSavePath);
        // stop the heartbeat request
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        // FileCallBack writes the body to dir under saveFileName and reports progress, response,
        // error and onAfter on this callback.
        OkHttpUtils.get().url(fileUrl).tag(tag).build().execute(new FileCallBack(dir, saveFileName) {

            // The entry switches from waiting to downloading as soon as the request is about to be
            // sent.
            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                downloading = true;
                downloadFinished = false;
                currentDownloadBrowser.isDownloading = true;
                currentDownloadBrowser.isWaitForDownload = false;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Call call, Exception e) {
                // A user cancel clears both flags and resets cancelDownload. Any other error
                // leaves the file marked waiting. The partial file is deleted in both cases.
                if (cancelDownload) {
                    currentDownloadBrowser.isDownloading = false;
                    currentDownloadBrowser.isWaitForDownload = false;
                    cancelDownload = false;
                } else {
                    currentDownloadBrowser.isDownloading = false;
                    currentDownloadBrowser.isWaitForDownload = true;
                }

                FileUtils.deleteFile(currentSavePath);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onResponse(File file) {
                currentDownloadBrowser.isDownloading = false;
                currentDownloadBrowser.isWaitForDownload = false;
                currentDownloadBrowser.selector = false;
                currentDownloadBrowser.downLoadStatus = 1;
            }

            @Override
            public void inProgress(float progress, long total) {
                // progress is a fraction, so 0.437 becomes 43. The adapter redraws only when that
                // whole number changes.
                int intProgress = (int) (progress * 100);
                LogUtil.info(intProgress + "%  " + total);
                if (lastProgress != intProgress) {
                    currentDownloadBrowser.progress = intProgress;
                    adapter.notifyDataSetChanged();
                }
                lastProgress = intProgress;
                downloading = true;
            }

            // Downloads run one at a time in selection order. Each finished or failed file is
            // removed from selectedFiles, the dialog counter is bumped, and the next file starts.
            // When the list is empty, select mode exits and the dialog closes. A file stopped by
            // onPause (downloadRetry) stays at the head of the queue for onResume.
            @Override
            public void onAfter() {
                super.onAfter();
                downloadFinished = true;
                downloading = false;
                lastProgress = 0;
                if (downloadRetry) {
                    return;
                }
                selectedFiles.remove(currentDownloadBrowser);
                // Message 1 bumps the dialog counter. Message 2, sent after the last file, closes
                // the dialog.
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
     * Builds the non-cancelable progress dialog that has only a cancel button. A single file hides
     * the counter; several show "(0/n)...".
     */
    private void showDownloadDialog() {
        dialog = new AlertDialog.Builder(getActivity()).create();
        View view = View.inflate(getContext(), R.layout.dialog_xhf_r1001, null);
        dialog.setView(view, 0, 0, 0, 0);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_xhf_img);
        TextView dialogContent = (TextView) view.findViewById(R.id.dialog_xhf_tv1);
        dialogCountText = (TextView) view.findViewById(R.id.dialog_xhf_tv2);
        Button cancelButton = (Button) view.findViewById(R.id.dialog_xhf_no);
        Button okButton = (Button) view.findViewById(R.id.dialog_xhf_ok);

        downloadedCount = 0;
        if (selectedFiles.size() == 1) {
            dialogContent.setText(R.string.xhf_down_single_tips);
            dialogCountText.setVisibility(View.GONE);
        } else {
            dialogContent.setText(R.string.xhf_down_tips);
            totalDownloadCount = selectedFiles.size();
            dialogCountText.setText("(" + downloadedCount + "/" + selectedFiles.size() + ")...");
        }
        okButton.setVisibility(View.GONE);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling stops the running request and marks it user-cancelled. Leaving select
                // mode then empties the queue, so that request's onAfter finds no next file and
                // the chain ends.
                dialog.dismiss();
                if (downloading && !downloadFinished) {
                    OkHttpUtils.getInstance().cancelTag(currentDownloadTag);
                    cancelDownload = true;
                }
                mainHandler.removeCallbacks(loadMoreRunnable);
                exitSelectMode();
            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows an OK-only notice that nothing is selected. It replaces dialog and dialogCountText
     * with this dialog's views.
     */
    private void showNoSelectionDialog() {
        dialog = new AlertDialog.Builder(getActivity()).create();
        View view = View.inflate(getContext(), R.layout.dialog_xhf_r1001, null);
        dialog.setView(view, 0, 0, 0, 0);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_xhf_img);
        TextView dialogContent = (TextView) view.findViewById(R.id.dialog_xhf_tv1);
        dialogCountText = (TextView) view.findViewById(R.id.dialog_xhf_tv2);
        Button cancelButton = (Button) view.findViewById(R.id.dialog_xhf_no);
        cancelButton.setVisibility(View.GONE);
        Button okButton = (Button) view.findViewById(R.id.dialog_xhf_ok);

        imageView.setImageResource(R.drawable.tips1);
        dialogContent.setText(R.string.xhf_tips);
        dialogCountText.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation and, on OK, starts deleting from the head of the queue. An empty
     * selection shows the notice instead.
     */
    private void showDeleteDialog() {
        if (selectedFiles.size()==0) {
            showNoSelectionDialog();
            return;
        }

        dialog = new AlertDialog.Builder(getActivity()).create();
        View view = View.inflate(getContext(), R.layout.dialog_xhf_r1001, null);
        dialog.setView(view, 0, 0, 0, 0);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_xhf_img);
        TextView dialogContent = (TextView) view.findViewById(R.id.dialog_xhf_tv1);
        dialogCountText = (TextView) view.findViewById(R.id.dialog_xhf_tv2);
        Button cancelButton = (Button) view.findViewById(R.id.dialog_xhf_no);
        Button okButton = (Button) view.findViewById(R.id.dialog_xhf_ok);

        imageView.setImageResource(R.drawable.delete_icon);
        dialogContent.setText(R.string.xhf_delete_tips);
        dialogCountText.setVisibility(View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Blocks taps and reloads until deleteFile's chain reaches an empty queue.
                isDeleting = true;
                //delete action.
                deleteFile(selectedFiles.get(0));
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void deleteFile(final FileBrowser browser) {
        // The device path is taken from filePath after its first 17 characters. The thumbnail is
        // looked up in the app cache by fileName.
        String devicePath = browser.filePath.substring(17, browser.filePath.length());
        final String thumbFilePath = AppEnv.THUMB_CACHE_DIR + File.separator + browser.fileName;

        // disable the heartbeat-request.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        // The device's reply is only logged. All local cleanup happens in onAfter, so it runs
        // whether or not the device accepted the delete.
        CameraProvider.getInstance().deleteFile(appContext, devicePath, "del_tag", new StringCallback() {

            @Override
            public void onError(Call call, Exception e) {

            }

            @Override
            public void onResponse(String s) {
                LogUtil.info("delSingleFile onResponse=" + s);
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // A filePath that is not an http URL is a local copy and is deleted from storage
                // too. The cached thumbnail is removed in every case.
                if (!browser.filePath.startsWith("http")) {
                    FileUtils.deleteFile(browser.filePath);
                }
                FileUtils.deleteFile(thumbFilePath);
                selectedFiles.remove(browser);
                // Source 1, because this chain regroups the list itself when the queue empties.
                removeBrowser(browser, 1);
                // Cleared before the next delete, which sets it again.
                DvrApp.isRequesting = false;
                if (selectedFiles.size() > 0) {
                    adapter.notifyDataSetChanged();
                    deleteFile(selectedFiles.get(0));
                } else {
                    isDeleting = false;
                    refreshAfterDelete();
                    exitSelectMode();
                }
            }
        });
    }

    /**
     * Same regrouping as refreshLocalItems, run once the last delete finishes.
     */
    private void refreshAfterDelete() {
        ArrayList<FileBrowser> allData = getFileBrowsers();
        ArrayList<ListItem> listData = new ArrayList<>();
        FileOperation.getInstance().groupByDate(allData, listData);
        adapter.setData(listData);
    }

    /**
     * Returns the delete confirmation text from resources.
     */
    private String getDeleteTip() {
        return appContext.getString(R.string.sure_delete_video);
    }

    /**
     * Shows a check box on every file entry. The toolbar is left to the caller.
     */
    public void enterSelectMode() {
        selectMode = true;
        for (ListItem item : items) {
            if (item instanceof FileBrowser) {
                ((FileBrowser) item).showSelector = true;
            }
        }
        adapter.notifyDataSetChanged();
    }
    //切换前后摄像头
    public int cameraId = 0;
    /**
     * Leaves select mode, flips cameraId between 0 and 1, and reloads the first page for that
     * camera. Values other than 0 and 1 stay as they are.
     */
    private void switchCamera() {
            exitSelectMode();
        if (cameraId == 0) {
            cameraId = 1;
        } else if (1 == cameraId) {
            cameraId = 0;
        }
        Log.i(TAG, "changeToRearFile: mCameraId---" + cameraId);
        refreshFirstPage();
    }


    /**
     * Emptying selectedFiles here also stops a running download or delete chain, because each
     * onAfter continues only while the queue is non-empty.
     */
    public void exitSelectMode() {
        selectMode = false;
        selectedFiles.clear();
        shareToolBar.setVisibility(View.GONE);

        for (ListItem item : items) {
            if (item instanceof FileBrowser) {
                FileBrowser file = (FileBrowser) item;
                file.showSelector = false;
                file.selector = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the queue first so files that were already selected are not added twice, then selects
     * every file entry in list order. The toolbar visibility is not changed.
     */
    private void selectAll() {
        selectedFiles.clear();
        selectMode = true;
        for (ListItem item : items) {
            if (item instanceof FileBrowser) {
                FileBrowser file = (FileBrowser) item;
                file.showSelector = true;
                file.selector = true;
                selectedFiles.add(file);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void showToolBar() {
        shareToolBar.setVisibility(View.VISIBLE);
    }

    /**
     * A no-argument Handler, bound to the looper of the thread that builds the fragment. The
     * download callbacks post to it to update or close the dialog.
     */
    Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1://每次下载完更新进度
                    downloadedCount++;
                    Log.i(TAG, "handleMessage: videoCount---" + downloadedCount);
                    // With three files, after the second finishes the text reads "(2/3)...".
                    dialogCountText.setText("(" + downloadedCount + "/" + totalDownloadCount + ")...");
                    break;

                case 2:
                    Log.i(TAG, "handleMessage: down complete");
                    dialog.dismiss();
                    break;
            }
        }
    };

    /**
     * Leaving the screen stops list loads, thumbnail loads and device deletes, and removes a
     * pending auto-load.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            adapter.cancelLoading();
        }
        // Cancelling "del_tag" still runs that delete's onAfter, which removes the local copies
        // and continues the queue.
        if (isDeleting) {
            OkHttpUtils.getInstance().cancelTag("del_tag");
        }
        if (loading) {
            // Clears the loading state so the list can ask again after resume.
            recyclerView.setLoading(false);
            loading = false;
        }

        // Leaving the screen stops the running download. downloadRetry keeps its file waiting at
        // the head of the queue, and onResume downloads it again.
        if (downloading && !downloadFinished) {
            OkHttpUtils.getInstance().cancelTag(currentDownloadTag);
            downloadRetry = true;
        }

        mainHandler.removeCallbacks(loadMoreRunnable);


        LogUtil.info("=================event fag pause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Posted by the auto-load listener. It reads cameraId at run time, so a camera switch during
     * the 2 s wait loads pages for the new camera.
     */
    Runnable loadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            loadNextPage(3, cameraId);
        }
    };

    Runnable noOpRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };
}
