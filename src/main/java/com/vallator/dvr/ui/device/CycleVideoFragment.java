/*
 * Lists video files held on a camera device in a paged, date-grouped grid, and lets the user
 * download selected files to local storage or delete them from the device. Each page arrives from
 * CameraProvider.requestFileList as text, which FileBrowserParser turns into FileBrowser items.
 * FileOperation then merges them with the files already in listData and groups them by date before
 * the adapter shows them. Selection state lives on each FileBrowser and in selectedFiles, which is
 * also the queue for downloads and deletions. Both are worked from the head one request at a time,
 * and each next request starts from the previous request's onAfter. The shared DvrApp.isRequesting
 * and isDeviceBusy flags gate the list requests, while onPause cancels running work and onResume
 * restarts a paused download queue.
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
import com.vallator.dvr.constant.AppConstant;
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

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * 文件名: 循环视频
 */
public class CycleVideoFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "CycleVideoFragment";
    private OnFragmentInteractionListener listener;

    /**
     * Written by newInstance into a static field, so every instance shares it and the most recent
     * call wins.
     */
    private static int sArgType = -1;
    Handler mainHandler;
    private TwinklingRefreshLayout refreshLayout;
    //头布局
    SinaRefreshView refreshHeader;
    //底部布局
    SinaFootView footView;
    private AutoLoadRecyclerView recyclerView;
    //适配器
    public MediaAdapter adapter;

    //====================リスト&ページング定数
    //データリスト
    private ArrayList<ListItem> listData;
    //選択したファイルリスト
    private List<FileBrowser> selectedFiles;
    //選択したファイル
    private FileBrowser selectedFile;
    //正在下载的文件
    private FileBrowser downloadFileBrowser;
    /**
     * Number of list pages loaded so far. It stays -1 until handleFirstPage succeeds, is set to 1
     * there and is raised by handleMorePage only when a full page arrives; loadMore derives its
     * start offset from it.
     */
    private int currentPage = -1;
    /**
     * Number of files asked for in the first request; a reply shorter than this marks the end of
     * the list.
     */
    private int firstPageSize = 8;
    /**
     * Number of files asked for in each later request; a reply shorter than this sets noMoreData.
     */
    private int pageSize = 6;
    /**
     * When true, both the pull-up listener and the scroll listener return at once, so no further
     * page is requested until a first-page reload resets it.
     */
    private boolean noMoreData = false;
    private View shareToolBar;
    private TextView tvDownload;
    private TextView tvDelete;
    private TextView tvCancelSelect;
    private TextView tvSelectAll;

    //====================状態定数
    private boolean selectMode = false;
    /**
     * True from the delete dialog's OK press until the last queued deletion finishes; item clicks,
     * long clicks and pull-to-refresh are ignored meanwhile.
     */
    private boolean deleting = false;
    /**
     * True while a list request is being prepared or in flight; item clicks and long clicks are
     * ignored while it is set.
     */
    private boolean loading = false;
    private boolean fileDeleted = false;
    /**
     * Last whole percentage pushed to the adapter, so the list is redrawn only when the integer
     * percent changes; reset to 0 after each file.
     */
    private int lastProgress = 0;
    /**
     * Set in the download's onBefore and inProgress and cleared in its onAfter; while true,
     * paging, delete and select-all are refused and onPause cancels the transfer.
     */
    private boolean downloading = false;
    private boolean downloadComplete = false;

    private com.tbruyelle.rxpermissions2.RxPermissions rxPermissions;
    /**
     * Tells the download's onError that the failure came from a user cancel, so the file is not
     * put back into the waiting state.
     */
    private boolean downloadCancelled = false;
    private boolean downloadRetry = false; //离开页面时暂停的下载
    /**
     * Holds whichever of the three dialogs was shown last; the message handler and
     * downloadSelected dismiss through it.
     */
    private AlertDialog dialog;
    private TextView dialogCountText;
    /**
     * Files finished in the current download batch; reset to 0 each time the download button is
     * granted permission.
     */
    private int downloadedCount = 0;
    private int downloadTotal; //下载的文件总数
    /**
     * Within this class it only becomes true in connectDevice, once the device answers the mode
     * switch with a reply containing "OK".
     */
    public boolean playbackReady; //设备是否准备好
    private WifiManager wifiManager;
    private Context context; //上下文
    /**
     * 切换按钮
     */
    private TextView tvSwitchFiles;
    /**
     * Passed with every list request; switchCameraFiles flips it between 0 and 1.
     */
    public int cameraId =0; //摄像头编号
    //下载文件保存路径
    private String currentSavePath;
    /**
     * Always set to "tag_download_0" before a transfer starts, so cancelTag on it stops whichever
     * file is transferring.
     */
    private String downloadTag;//下载请求的tag

    public static final int DEFAULT_PLAY_MODE = 1;

    /**
     * The fragment carries no arguments Bundle; argType goes only into the shared static field.
     */
    public static CycleVideoFragment newInstance(int argType) {
        CycleVideoFragment fragment = new CycleVideoFragment();
        sArgType = argType;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here pairs with unregister in onDetach, so delete events reach the fragment
        // across its whole attached life.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // Tied to the main looper so delayed tasks posted here can be withdrawn in onPause and
        // onDetach.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cycle_video, container, false);
        // initData must run first because initViews builds the adapter around listData and
        // context.
        initData();
        initViews(rootView);
        return rootView;
    }

    private void initData() {
        listData = new ArrayList<>();
        selectedFiles = new ArrayList<>();
        context = DvrApp.getInstance().getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private void initViews(View rootView) {
        rxPermissions = new com.tbruyelle.rxpermissions2.RxPermissions(this);
        shareToolBar = rootView.findViewById(R.id.share_tool_bar);
        tvDownload = (TextView) rootView.findViewById(R.id.ib_download);
        tvDelete = (TextView) rootView.findViewById(R.id.ib_delete);
        tvCancelSelect = (TextView) rootView.findViewById(R.id.tv_cancel_select);
        tvSelectAll = (TextView) rootView.findViewById(R.id.tv_select_all);
        tvSwitchFiles = (TextView) rootView.findViewById(R.id.tv_switch_files);
        tvDownload.setOnClickListener(this);
        tvDelete.setOnClickListener(this);
        tvCancelSelect.setOnClickListener(this);
        tvSelectAll.setOnClickListener(this);
        tvSwitchFiles.setOnClickListener(this);

        refreshLayout = (TwinklingRefreshLayout) rootView.findViewById(R.id.refresh);
        //头布局
        refreshHeader = new SinaRefreshView(getContext());
        //设置箭头
        refreshHeader.setArrowResource(R.drawable.ptr_rotate_arrow);
        refreshLayout.setHeaderView(refreshHeader);
        //自定义底部布局
        footView = new SinaFootView(getContext());
        refreshLayout.setBottomView(footView);

        recyclerView = (AutoLoadRecyclerView) rootView.findViewById(R.id.xrv_media);
        //模式1：点击查看详情;
        //模式2：点击选择文件，长按进入选择模式;
        adapter = new MediaAdapter(listData, context, new MediaAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, FileBrowser clickFile) {
                // While a deletion chain or list load runs, taps are dropped so the list and
                // selectedFiles are not changed under them.
                if (deleting || loading) {
                    return;
                }
                // In select mode a tap toggles selection; a selected file that was queued or
                // transferring is first taken out of the queue state, and an active transfer is
                // cancelled through its tag.
                if (selectMode) {
                    //处理待下载点选取消操作
                    if (clickFile.selector && clickFile.isWaitForDownload) {
                        clickFile.isWaitForDownload = false;
                    }
                    //处理正在下载点选取消操作
                    if (clickFile.selector && clickFile.isDownloading) {
                        clickFile.isDownloading = false;
                        clickFile.progress = 0;
                        // Cancelling fires the download's onError, where downloadCancelled makes
                        // it leave the file unqueued instead of waiting.
                        OkHttpUtils.getInstance().cancelTag(downloadTag);
                        downloadCancelled = true;
                    }
                    Log.i(TAG, "onItemClick: 选取的文件名称---" + clickFile.fileName);
                    // The flag is flipped before the list update so selectedFiles mirrors the new
                    // state: added when now selected, removed when now cleared.
                    clickFile.selector = !clickFile.selector;
                    adapter.notifyItemChanged(position);
                    if (clickFile.selector) {
                        selectedFiles.add(clickFile);
                    } else {
                        selectedFiles.remove(clickFile);
                    }
                } else {
                    selectedFile = clickFile;
                    // When the device or another request is busy, playback is deferred 3 seconds
                    // through playTask, which opens the player for selectedFile without checking
                    // the flags again.
                    if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
                        mainHandler.postDelayed(playTask, 3000L);
                    } else {
                        Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
                        intent.putExtra("localMediaFile", clickFile);
                        intent.putExtra("dir", AppEnv.NORMAL_DIR);
                        intent.putExtra("file_type", "cycle");
                        startActivity(intent);
                        // Cleared when the player opens so onResume only regroups the list if a
                        // delete event arrives while the player is showing.
                        fileDeleted = false;
                    }
                }
            }
        });
        // A long press enters select mode and toggles the pressed file; unlike a plain tap, it
        // also shows or hides the toolbar depending on whether anything remains selected.
        adapter.setOnItemLongClickListener(new MediaAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position, FileBrowser longClickFile) {
                if (deleting || loading) {
                    return;
                }
                enterSelectMode();
                //处理待下载点选取消操作
                if (longClickFile.selector && longClickFile.isWaitForDownload) {
                    longClickFile.isWaitForDownload = false;
                }
                //处理正在下载点选取消操作
                if (longClickFile.selector && longClickFile.isDownloading) {
                    longClickFile.isDownloading = false;
                    longClickFile.progress = 0;
                    OkHttpUtils.getInstance().cancelTag(downloadTag);
                    downloadCancelled = true;
                }
                longClickFile.selector = !longClickFile.selector;
                adapter.notifyItemChanged(position);
                if (longClickFile.selector) {
                    selectedFiles.add(longClickFile);
                } else {
                    selectedFiles.remove(longClickFile);
                }
                // Deselecting the only chosen file leaves the list empty, so select mode is left
                // entirely.
                if (selectedFiles.size() == 0) {
                    exitSelectMode();
                } else {
                    showSelectToolBar();
                }
            }
        });
        adapter.setMediaViewMode(1);

        // 类型1和3的Item占满一行，其余占半行
        GridLayoutManager gridLayoutManager = new GridLayoutManager(DvrApp.getInstance().getApplicationContext(), 2);
        // Date header and footer rows take both of the two columns, so each date group starts on
        // its own line; file cells take one column each.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getItemViewType(position) != MediaAdapter.TYPE_FILE
                        && (adapter.getItemViewType(position) == MediaAdapter.TYPE_DATE
                        || adapter.getItemViewType(position) == MediaAdapter.TYPE_FOOTER)
                        ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.dimen_4dp);
        recyclerView.addItemDecoration(new SpaceItemDecoration(spacingInPixels));
        //设置adapter
        recyclerView.setAdapter(adapter);

        // Pull-down reloads the first page, or first switches the device into playback mode when
        // that has not succeeded yet; pull-up requests the next page.
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {

            @Override
            public void onRefresh(TwinklingRefreshLayout refreshLayout) {
                super.onRefresh(refreshLayout);
                //下拉刷新
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner is stopped before the guards so it never stays open when the
                        // reload is skipped.
                        refreshLayout.finishRefreshing();
                        if (selectMode || deleting) {
                            return;
                        }
                        // connectDevice calls requestFirstPage itself once the device confirms, so
                        // either branch ends in a first-page load on success.
                        if (playbackReady) {
                            requestFirstPage();
                        } else {
                            connectDevice();
                        }
                    }
                }, 1500);
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                super.onLoadMore(refreshLayout);
                //上拉加载
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The pull-up handler runs on a new Handler with a 500 ms delay; unlike
                        // loadMoreTask it is not removed in onPause.
                        refreshLayout.finishLoadmore();
                        if (noMoreData || selectMode || downloading) {
                            return;
                        }
                        // When busy, the footer shows the busy state and the loading flags are
                        // cleared, so the user can pull again later.
                        if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
                            recyclerView.setLoading(false);
                            loading = false;
                            adapter.setFooterState(MediaAdapter.FOOTER_BUSY);
                            return;
                        }
                        adapter.setFooterState(MediaAdapter.FOOTER_LOADING);
                        recyclerView.setLoading(true);
                        loading = true;
                        // Same page request as loadMoreTask, but issued directly after the 500 ms
                        // delay.
                        loadMore(1, cameraId);
                    }
                }, 500);
            }

            @Override
            public void onFinishRefresh() {
                super.onFinishRefresh();
                refreshHeader.setLastUpdateTime();
            }
        });

        //适配器滚动时加载更多
        recyclerView.setOnLoadListener(new AutoLoadRecyclerView.OnLoadListener() {
            @Override
            public void onLoad() {
                // The scroll-triggered load uses the same guards as the pull-up path, then waits 2
                // seconds through mainHandler so onPause and the download cancel button can
                // withdraw it.
                if (noMoreData || selectMode || downloading) {
                    return;
                }
                if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
                    recyclerView.setLoading(false);
                    loading = false;
                    adapter.setFooterState(MediaAdapter.FOOTER_BUSY);
                    return;
                }
                adapter.setFooterState(MediaAdapter.FOOTER_LOADING);
                recyclerView.setLoading(true);
                loading = true;
                mainHandler.postDelayed(loadMoreTask, 2000);
            }
        });


    }

    /**
     * Reads cameraId when it runs, not when posted, so a camera switch in between changes which
     * files are paged.
     */
    Runnable loadMoreTask = new Runnable() {
        @Override
        public void run() {
            loadMore(1, cameraId);
        }
    };

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Message 1 counts a finished file and message 2 closes the progress
     * dialog.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: //每个文件下载完成后
                    downloadedCount++;
                    Log.i(TAG, "handleMessage: videoCount---" + downloadedCount);
                    // With 2 of 5 files done, the dialog line reads "(2/5)...".
                    dialogCountText.setText("(" + downloadedCount + "/" + downloadTotal + ")...");
                    break;
                case 2: //下载事件完成,关闭对话框
                    Log.i(TAG, "handleMessage: down complete");
                    dialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the list on creation only when playback mode was already confirmed; otherwise the
        // first load waits for a pull-down refresh or an outside call to loadIfDeviceReady.
        loadIfDeviceReady();
    }

    /**
     * 是否加载列表数据
     */
    public void loadIfDeviceReady() {
        if (playbackReady) {
            requestFirstPage();
        }
    }

    /**
     * 第一页数据
     */
    private void requestFirstPage() {
        // Marked as loading before the request so taps are blocked at once; loadPage clears it
        // again when it returns early for a busy device.
        loading = true;
        loadPage(1, cameraId);
    }

    /**
     * 切换到回放模式,成功后请求第一页数据
     */
    private void connectDevice() {
        // Any request tagged "heartbeat" is cancelled before talking to the device, as every
        // device request in this class does.
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        CameraProvider.getInstance().switchToPlaybackMode(DvrApp.getInstance().getApplicationContext(), new StringCallback() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    // Only a reply containing "OK" counts as success; an error or any other reply
                    // leaves playbackReady false, so the next pull-down tries the switch again.
                    if (response.contains("OK")) {
                        //链接成功后playbackReady置为true
                        ConfigStore.putString(DvrApp.getInstance().getApplicationContext(), "c_model", "m_playback");
                        // Records the mode in ConfigStore under "c_model" before setting the flag
                        // and loading the first page.
                        playbackReady = true;
                        //链接成功后,请求第一页数据
                        requestFirstPage();
                    }
                }
            }

            @Override
            public void onError(Call call, Exception e) {
                Log.i(TAG, "onError: cycle video exception---" + e.getMessage());
            }

            @Override
            public void onAfter() {
                super.onAfter();
            }
        });
    }

    /**
     * Appends every file in listData to resultFiles, then returns the position of the first one
     * whose filePath matches fb, or -1. The index counts positions in resultFiles after appending,
     * so it lines up with listData's file order only when resultFiles is empty on entry.
     */
    private int indexOfFile(ArrayList<FileBrowser> resultFiles, FileBrowser fb) {
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                resultFiles.add((FileBrowser) item);
            }
        }

        for (int i = 0; i < resultFiles.size(); i++) {
            FileBrowser f = resultFiles.get(i);
            if (f.filePath.equals(fb.filePath)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fileDeleted) { //列表中的文件已被删除时重新显示
            refreshAdapterFromCache();
            LogUtil.log("2. isDeleted:" + fileDeleted);
            Log.i(TAG, "onResume: 重新数显数据");
        }
        if (downloadRetry) { //继续离开页面时暂停的下载
            downloadRetry = false;
            downloadSelected();
        }
    }

    //    重新显示在列表中的数据
    private void refreshAdapterFromCache() {
        // Regroups the files still in listData by date and hands the result to the adapter, so the
        // list drops the entries that removeFromList took out.
        ArrayList<ListItem> resultFiles = new ArrayList<>();
        ArrayList<FileBrowser> mainFiles = getFileBrowsers();
        FileOperation.getInstance().groupByDate(mainFiles, resultFiles);
        adapter.setData(resultFiles);
    }

    /**
     * EventBus delivers this on the main thread, so listData is changed on the UI thread; src 0
     * marks the list for regrouping in onResume.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDeleteFile(DeleteFileEvent event) {
        removeFromList(event.file, 0);
        LogUtil.log("Cycle onEventDeleteFile:" + new Gson().toJson(event.file));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventDownloadFile(DownloadFileEvent event) {
    }

    /**
     * Removes the first entry whose filePath matches. Only src 0 sets fileDeleted; deletions
     * started here pass 1 because refreshAfterDelete regroups right away.
     */
    private void removeFromList(FileBrowser browser, int src) {
        int index = -1;
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser) {
                FileBrowser fileBrowser = (FileBrowser) item;
                if (fileBrowser.filePath.equals(browser.filePath)) {
                    index = i;
                    break;
                }
            }
        }

        // An unmatched path leaves listData and fileDeleted untouched.
        if (index >= 0 && listData.size() > 0) {
            listData.remove(index);
            if (src == 0) {
                fileDeleted = true;
                LogUtil.log("1. ListData isDeleted:" + fileDeleted);
            }
        }
    }

    /**
     * 加载第一页数据
     */
    private void loadPage(final int fileType, final int cameraId) {
        // A busy device or a running request aborts the load silently, leaving the current list in
        // place.
        if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            loading = false;
            return;
        }
        String tName = adapter.getMediaViewMode() + "---cy---loadFirstPage-";
        LogUtil.debug(tName + "-" + DvrApp.isRequesting);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        // Set before the call and again in onBefore, and cleared in onAfter, so the scroll and
        // pull-up loads are refused until this reply is handled.
        DvrApp.isRequesting = true;
        // Asks for firstPageSize files from offset 0, of file type 1, for the current camera.
        CameraProvider.getInstance().requestFileList(DvrApp.getInstance().getApplicationContext(), fileType, 0, firstPageSize, new StringCallback() {

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                DvrApp.isRequesting = true;
            }

            @Override
            public void onAfter() {
                super.onAfter();
                loading = false;
                DvrApp.isRequesting = false;
            }

            @Override
            public void onError(Call call, Exception e) {
                showToast(context.getString(R.string.rem_data_load_fail_retry));
            }

            @Override
            public void onResponse(String response) {
                LogUtil.log(response);
                if (response != null) {
                    // A reply containing this HTML error page is not parsed; onAfter still clears
                    // the flags.
                    if (response.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                        return;
                    }
                    handleFirstPage(response, 200);
                    DvrApp.isRequesting = false;
                }
            }
        }, "load_data", cameraId);
    }

    /**
     * The code argument is not read here. On success, currentPage becomes 1 and noMoreData
     * reflects whether a full page came back.
     */
    private void handleFirstPage(String response, int code) {
        Log.i(TAG, "onFirstPageSuccessResponse: response---" + response);
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        ByteArrayInputStream stream = null;
        try {
            // listData is cleared once the reply is parsed. If parsing throws, the list is kept
            // until the next successful load.
            stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            ArrayList<FileBrowser> origin = parser.parseFileList(stream);
            listData.clear();
            FileOperation fileOperation = FileOperation.getInstance();
            ArrayList<ListItem> result = new ArrayList<>();
            // Duplicates inside the reply are dropped first; the merge then combines them with the
            // files still in listData, which is empty after the clear above.
            ArrayList<FileBrowser> distinctList = fileOperation.distinctVideoItems(origin);
            ArrayList<FileBrowser> mainFiles = getFileBrowsers();
            fileOperation.mergeAndGroupByDate(distinctList, mainFiles, result);
            Log.i(TAG, "onFirstPageSuccessResponse: 第一次大小---" + result.size());
            adapter.setData(result);
            // With firstPageSize 8, a reply of 5 files sets noMoreData; the footer then shows "no
            // more" only if listData already holds at least 8 entries, and is hidden otherwise.
            if (origin.size() < firstPageSize) {//no more data to load
                noMoreData = true;
                if (listData.size() >= firstPageSize) { //没有更多数据可供加载
                    adapter.setFooterState(MediaAdapter.FOOTER_NO_MORE);
                } else { //清空footer提示
                    adapter.setFooterState(MediaAdapter.FOOTER_NONE);
                }
            } else {
                noMoreData = false;
            }
            // Set only after a successful parse, so loadMore's offset for the next page starts
            // after the first 8 files.
            currentPage = 1;
            LogUtil.log("first page size = " + origin.size());
            LogUtil.log("listData size = " + listData.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Requests the page after those already loaded. When busy it shows the busy footer and clears
     * the loading flags so a later scroll or pull can retry.
     */
    private void loadMore(final int fileType, final int cameraId) {
        if (DvrApp.isDeviceBusy || DvrApp.isRequesting) {
            recyclerView.setLoading(false);
            loading = false;
            adapter.setFooterState(MediaAdapter.FOOTER_BUSY);
            return;
        }
        // The first page is 8 files and later pages are 6, so the offset adds the 2-file
        // difference: page 1 gives 1×6+2 = 8, page 2 gives 2×6+2 = 14.
        int from = currentPage * pageSize + (firstPageSize - pageSize);
        String tName = adapter.getMediaViewMode() + "---cy---loadMoreData-";
        LogUtil.debug(tName + "-" + DvrApp.isRequesting);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        DvrApp.isRequesting = true;
        // Same tags and flag handling as loadPage, with offset from and count pageSize.
        CameraProvider.getInstance().requestFileList(DvrApp.getInstance().getApplicationContext(), fileType, from, pageSize, new StringCallback() {

            @Override
            public void onBefore(Request request) {
                super.onBefore(request);
                DvrApp.isRequesting = true;
            }

            @Override
            public void onAfter() {
                super.onAfter();
                recyclerView.setLoading(false);
                loading = false;
                DvrApp.isRequesting = false;
                // onAfter resets the footer to state 0, or to state 3 (no more) once handleMorePage
                // has found the last page.
                adapter.setFooterState(noMoreData ? MediaAdapter.FOOTER_NO_MORE : MediaAdapter.FOOTER_NONE);
            }

            @Override
            public void onError(Call call, Exception e) {
                showToast(context.getString(R.string.rem_data_load_fail_retry));
            }

            @Override
            public void onResponse(String response) {
                LogUtil.log("--loadMoreData--" + response);
                Log.i(TAG, "onResponse: getVideoFileBrowser---" + response);
                if (response != null) {
                    if (response.contains("<html><body><h1>404 Not Found</h1></body></html>")) {
                        return;
                    }
                    handleMorePage(response);
                    DvrApp.isRequesting = false;
                }
            }
        }, "load_data", cameraId);
        LogUtil.log("page =" + currentPage + ",from=" + from);
    }

    /**
     * A reply of at least pageSize files moves currentPage forward; a shorter reply ends paging
     * and shows the "no more" footer. The new files are then de-duplicated against listData,
     * merged, regrouped and shown.
     */
    private void handleMorePage(String response) {
        FileBrowserParser parser = new FileBrowserParser(DvrApp.getInstance().getApplicationContext());
        ByteArrayInputStream stream = null;
        try {
            stream = new ByteArrayInputStream(response.getBytes("UTF-8"));
            ArrayList<FileBrowser> list = parser.parseFileList(stream);
            // A short reply does not raise currentPage, so its files are still merged but the
            // offset is not advanced past them.
            if (list != null && list.size() >= pageSize) {
                noMoreData = false;
                currentPage++;
            } else {
                noMoreData = true;
                adapter.setFooterState(MediaAdapter.FOOTER_NO_MORE);
            }
            // Before duplicates are removed, files whose name already appears in listData are
            // still counted in this size.
            LogUtil.log("1. more page list size = " + list.size());
            //去除新添加数据和已经存在的数据文件名重复的数据
            removeDuplicates(list);
            LogUtil.log("2. more page list size = " + list.size());
            updateAdapterList(list);
            LogUtil.log("3. more page list size = " + list.size());
            //滚动到新加载的数据
            if (listData.size() > pageSize && !noMoreData) {
                // Scrolls back by one page so the start of the new files is in view; with 20
                // entries it scrolls to position 14. It does not scroll once the last page has
                // arrived.
                recyclerView.smoothScrollToPosition(listData.size() - pageSize);
            }
            LogUtil.log("listData size = " + listData.size());
            LogUtil.log("2. more page list size = " + list.size());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a fresh date-grouped list from the files already in listData plus appendFiles and
     * replaces the adapter data with it.
     */
    private void updateAdapterList(ArrayList<FileBrowser> appendFiles) {
        ArrayList<ListItem> appendItems = new ArrayList<>();
        ArrayList<FileBrowser> mainFiles = getFileBrowsers();
        FileOperation fileOperation = FileOperation.getInstance();
        fileOperation.mergeAndGroupByDate(appendFiles, mainFiles, appendItems);
        adapter.setData(appendItems);
    }

    /**
     * Walks from the end so removing an entry does not shift the entries still to be checked.
     */
    private void removeDuplicates(ArrayList<FileBrowser> list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            FileBrowser f = list.get(i);
            if (hasSameFileName(f)) {
                list.remove(i);
            }
        }
    }

    /**
     * Compares by fileName, not filePath; only FileBrowser entries in listData are checked, so
     * date headers are skipped.
     */
    private boolean hasSameFileName(FileBrowser f) {
        boolean hasDup = false;
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser) {
                if (((FileBrowser) item).fileName.equals(f.fileName)) {
                    hasDup = true;
                    break;
                }
            }
        }
        return hasDup;
    }

    /**
     * Copies only the FileBrowser entries out of listData, dropping the date header items, so the
     * result can be regrouped.
     */
    private ArrayList<FileBrowser> getFileBrowsers() {
        ArrayList<FileBrowser> mainFiles = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            ListItem item = listData.get(i);
            if (item instanceof FileBrowser) {
                mainFiles.add((FileBrowser) item);
            }
        }
        return mainFiles;
    }

    /**
     * Forwards to the host activity; does nothing after onDetach has cleared the listener.
     */
    public void dispatchUri(Uri uri) {
        if (listener != null) {
            listener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, or attaching throws and the fragment is
        // not shown.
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
        // Pending play and load tasks are withdrawn so they cannot open an activity or send
        // requests after the fragment is detached.
        mainHandler.removeCallbacks(playTask);
        mainHandler.removeCallbacks(loadMoreTask);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_switch_files:
                Log.i(TAG, "onClick: 前后切换");
                switchCameraFiles();
                break;
            case R.id.ib_download: //多选下载
                // Storage permission is requested on each press; a denial only shows a toast and
                // changes no state.
                rxPermissions.request("android.permission.WRITE_EXTERNAL_STORAGE")
                        .subscribe(granted -> {
                            if (granted) {
                                if (selectedFiles != null) {
                                    downloadedCount = 0;
                                    // Pressing download with nothing selected shows the notice
                                    // dialog instead; a press while a transfer is running does
                                    // nothing.
                                    if (selectedFiles.size() == 0) {
                                        showNoSelectionDialog();
                                    } else if (!downloading) {
                                        showDownloadDialog();
                                        downloadSelected();
                                    }
                                }
                            } else {
                                showToast(getString(R.string.xhf_please_authorize_again));
                            }
                        });
                break;
            case R.id.ib_delete: //删除文件
                // Deletion is refused while a transfer runs, so the two queues never share
                // selectedFiles at once.
                if (!downloading) {
                    showDeleteDialog();
                }
                break;
            case R.id.tv_cancel_select: //退出选取模式
                // adapter.cancelLoading is also called here, as in onPause.
                exitSelectMode();
                if (adapter != null) {
                    adapter.cancelLoading();
                }
                break;
            case R.id.tv_select_all: //全选
                if (!downloading) {
                    selectAll();
                }
                break;
        }
    }

    /**
     * 待下载列表中选中的文件
     */
    private void downloadSelected() {
        // The queue empties itself as files finish, so reaching zero here means the batch is done;
        // the toast shows only if a dialog exists.
        if (selectedFiles.size() == 0) { //下载完成后,如果没有选中则下载框消失
            if (dialog != null) {
                dialog.dismiss();
                ToastUtils.show(getContext(), getString(R.string.xhf_already_down), Toast.LENGTH_SHORT);
            }
            return;
        }
        //重置待下载点的状态
        for (FileBrowser fileBrowser : selectedFiles) {
            // Each call marks every remaining file as waiting, so after a resume or retry no file
            // is left shown as transferring.
            fileBrowser.isWaitForDownload = true;
            fileBrowser.isDownloading = false;
        }
        adapter.notifyDataSetChanged();
        // Files are taken from the head; the download's onAfter removes it and calls back here for
        // the next one.
        downloadFileBrowser = selectedFiles.get(0);
        downloadTag = "tag_download_0";
        downloadVideo(downloadTag, downloadFileBrowser.filePath, AppEnv.NORMAL_DIR);
    }

    private void downloadVideo(String downloadFileTag, String fileUrl, String dir) {
        // The transfer is skipped when free space reported by StorageUtil is below 100 or the
        // phone is not on the device's Wi-Fi; in those cases no request is made and no download
        // callback runs.
        if (StorageUtil.getAvailableSize() < 100) {
            showToast(context.getString(R.string.rem_sdcard_memory_not_enough));
            return;
        }
        //未连接记录仪WiFi时不下载
        if (!WifiUtils.logWifiSsid(wifiManager, context)) {
            showToast(context.getString(R.string.rem_dvr_disconnect_download_pause));
            return;
        }
        File directory = new File(dir);
        // The target folder is created on demand; the result of mkdirs is not checked.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        String saveFileName = FileUtils.getFileName(fileUrl);
        Log.i(TAG, "downloadVideo: saveFileName---" + saveFileName);
        String timeStr = String.valueOf(System.currentTimeMillis());
        // The last five digits of the current time are spliced after each "FILE" in the name; if
        // the time ends in 48213, "FILE" becomes "FILE48213". Names without "FILE" stay unchanged.
        saveFileName = saveFileName.replace("FILE", "FILE" +
                timeStr.substring(timeStr.length() - 5, timeStr.length()));
        // Kept in a field so onError can delete the partial file for the transfer that failed.
        currentSavePath = dir + File.separator + saveFileName;
        Log.i(TAG, "downloadVideo: currentDownloadFileBrowserSavePath---" + currentSavePath);
        Log.i(TAG, "downloadVideo: url---" + fileUrl);
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        // The request carries downloadTag so onPause, the dialog's cancel button and item taps can
        // stop it by tag.
        OkHttpUtils.get()
                .url(fileUrl)
                .tag(downloadFileTag)
                .build()
                .execute(new FileCallBack(dir, saveFileName) {
                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        // The file is marked as transferring only once the request starts, not
                        // when it is queued.
                        downloading = true;
                        downloadComplete = false;
                        downloadFileBrowser.isDownloading = true;
                        downloadFileBrowser.isWaitForDownload = false;
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        // A user cancel leaves the file neither waiting nor transferring; any
                        // other failure puts it back to waiting, and the partial file is deleted
                        // in both cases.
                        if (downloadCancelled) {
                            //手动取消的下载
                            downloadFileBrowser.isDownloading = false;
                            downloadFileBrowser.isWaitForDownload = false;
                            downloadCancelled = false;
                        } else {
                            //下载出错,恢复为待下载
                            downloadFileBrowser.isDownloading = false;
                            downloadFileBrowser.isWaitForDownload = true;
                        }
                        //删除未下载完的文件
                        FileUtils.deleteFile(currentSavePath);
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onResponse(File file) {
                        // downLoadStatus 1 and a cleared selector are what the adapter sees for a
                        // finished file; the queue itself advances in onAfter.
                        downloadFileBrowser.isDownloading = false;
                        downloadFileBrowser.isWaitForDownload = false;
                        downloadFileBrowser.selector = false;
                        downloadFileBrowser.downLoadStatus = 1;
                    }

                    @Override
                    public void inProgress(float progress, long total) {
                        // The library reports progress as a fraction, so 0.456 becomes 45%; total
                        // is logged in whole megabytes by integer division.
                        int downloadProgress = (int) (progress * 100);
                        LogUtil.log(downloadProgress + "%  " + (int) (total / 1024 / 1024));
                        // Redraws only when the integer percentage changes, so a large file
                        // triggers about 100 redraws rather than one per chunk.
                        if (lastProgress != downloadProgress) {
                            downloadFileBrowser.progress = downloadProgress;
                            adapter.notifyDataSetChanged();
                        }
                        lastProgress = downloadProgress;
                        downloading = true;
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        // Clears downloading so paging, delete and select-all work again between
                        // files.
                        downloadComplete = true;
                        downloading = false;
                        lastProgress = 0;
                        // A file stopped by onPause waits at the head of the queue for onResume.
                        if (downloadRetry) {
                            return;
                        }
                        // Removal, count message and the next start all run here, after success or
                        // failure alike, so a failed file is dropped from the queue and counted as
                        // done.
                        selectedFiles.remove(downloadFileBrowser); //移除已下载的文件
                        messageHandler.sendEmptyMessage(1);
                        // The chain continues until selectedFiles is empty; the last file leaves
                        // select mode and sends message 2 to close the progress dialog.
                        if (selectedFiles.size() > 0) {
                            downloadSelected();
                        } else { //全部下载完再关闭对话框
                            exitSelectMode();
                            messageHandler.sendEmptyMessage(2);
                        }
                    }
                });
    }

    /**
     * 显示下载对话框
     */
    private void showDownloadDialog() {
        // Built before the first transfer; it cannot be dismissed by back or outside touch, only
        // by its cancel button or when the batch ends.
        dialog = new AlertDialog.Builder(getActivity()).create();
        View view = View.inflate(getContext(), R.layout.dialog_xhf_r1001, null);
        dialog.setView(view, 0, 0, 0, 0);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_xhf_img);
        TextView dialogContent = (TextView) view.findViewById(R.id.dialog_xhf_tv1);
        dialogCountText = (TextView) view.findViewById(R.id.dialog_xhf_tv2);
        Button cancelButton = (Button) view.findViewById(R.id.dialog_xhf_no);
        Button okButton = (Button) view.findViewById(R.id.dialog_xhf_ok);
        // A single file shows no counter, and downloadTotal is then left at its previous value.
        if (selectedFiles.size() == 1) {
            dialogContent.setText(R.string.xhf_down_single_tips);
            dialogCountText.setVisibility(View.GONE);
        } else {
            dialogContent.setText(R.string.xhf_down_tips);
            downloadTotal = selectedFiles.size();
            dialogCountText.setText("(" + downloadedCount + "/" + selectedFiles.size() + ")...");
        }
        okButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                //下载进行中且未完成时,才执行取消下载
                if (downloading && !downloadComplete) {
                    // Cancelling fires onError with downloadCancelled set, so the file is not
                    // re-queued.
                    OkHttpUtils.getInstance().cancelTag(downloadTag);
                    downloadCancelled = true;
                }
                // exitSelectMode empties selectedFiles, so when the cancelled transfer's onAfter
                // runs, it finds the queue empty and ends the batch.
                mainHandler.removeCallbacks(loadMoreTask);
                exitSelectMode();
            }
        });

        // Non-cancelable so the only way out during a batch is the cancel button, which also stops
        // the transfer.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * 显示未选择下载对话框
     */
    private void showNoSelectionDialog() {
        // Stored in the shared dialog field, replacing whichever dialog was held before.
        dialog = new AlertDialog.Builder(getActivity()).create();
        View view = View.inflate(getContext(), R.layout.dialog_xhf_r1001, null);
        dialog.setView(view, 0, 0, 0, 0);
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_xhf_img);
        TextView dialogContent = (TextView) view.findViewById(R.id.dialog_xhf_tv1);
        dialogCountText = (TextView) view.findViewById(R.id.dialog_xhf_tv2);
        Button cancelButton = (Button) view.findViewById(R.id.dialog_xhf_no);
        Button okButton = (Button) view.findViewById(R.id.dialog_xhf_ok);
        cancelButton.setVisibility(View.GONE);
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
     * 删除文件对话框
     */
    private void showDeleteDialog() {
        // With nothing selected, the notice dialog is shown instead and no deletion starts.
        if (selectedFiles.size() == 0) {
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
                // Set before the first request so taps, pull-down refresh and onPause see the
                // chain as running.
                deleting = true;
                // Deletes start from the head of selectedFiles; each finished request starts the
                // next one in its onAfter.
                deleteSingleFile(selectedFiles.get(0));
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

    /**
     * 删除文件
     *
     * @param fb 文件对象
     */
    private void deleteSingleFile(final FileBrowser fb) {
        // 去掉地址前缀,只保留设备上的路径
        String devicePath = fb.filePath.substring(17, fb.filePath.length());
        // The cached thumbnail is found by file name under AppConstant.THUMB_CACHE_DIR and is
        // removed with the file.
        String thumbFilePath = AppConstant.THUMB_CACHE_DIR + File.separator + fb.fileName;
        OkHttpUtils.getInstance().cancelTag("heartbeat");
        // Set so list loads are refused while the delete request runs.
        DvrApp.isRequesting = true;
        // The request carries "del_tag", which onPause cancels.
        CameraProvider.getInstance().deleteFile(context, devicePath, "del_tag", new StringCallback() {
            @Override
            public void onResponse(String response) {
                LogUtil.log("delSingleFile onResponse=" + response);
            }

            @Override
            public void onError(Call call, Exception e) {
            }

            @Override
            public void onAfter() {
                super.onAfter();
                // Local cleanup and list removal run in onAfter whatever the device replied, so
                // the entry leaves the list even if the device did not delete it.
                if (!fb.filePath.startsWith("http")) {
                    FileUtils.deleteFile(fb.filePath);
                }
                FileUtils.deleteFile(thumbFilePath);
                selectedFiles.remove(fb);
                // Passes src 1 so fileDeleted stays false; the list is regrouped here when the
                // chain ends.
                removeFromList(fb, 1);
                // isRequesting is cleared before the next deletion starts, which sets it again.
                DvrApp.isRequesting = false;
                // The chain recurses until selectedFiles is empty, then clears deleting, regroups
                // the remaining files and leaves select mode.
                if (selectedFiles.size() > 0) {
                    adapter.notifyDataSetChanged();
                    deleteSingleFile(selectedFiles.get(0));
                } else {
                    deleting = false;
                    refreshAfterDelete();
                    exitSelectMode();
                }
            }
        });
    }

    /**
     * Same regrouping as refreshAdapterFromCache: remaining files in listData are grouped by date
     * and shown.
     */
    private void refreshAfterDelete() {
        ArrayList<FileBrowser> mainFiles = getFileBrowsers();
        ArrayList<ListItem> result = new ArrayList<>();
        FileOperation.getInstance().groupByDate(mainFiles, result);
        adapter.setData(result);
    }

    /**
     * 进入选择模式 1: 显示文件的选定框，即可点选选定文件；
     * 2: adapter.notifyDataSetChanged
     */
    public void enterSelectMode() {
        // Only shows selection boxes; nothing is selected and the toolbar stays as it was.
        selectMode = true;
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                FileBrowser file = (FileBrowser) item;
                file.showSelector = true;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 退出选择模式 1: 清空已选文件，不显示文件的选定框；
     * 2: adapter.notifyDataSetChanged
     */
    public void exitSelectMode() {
        // Clearing selectedFiles here also empties the download and delete queues, so a running
        // chain stops after its current file.
        selectMode = false;
        selectedFiles.clear();
        shareToolBar.setVisibility(View.GONE);
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                FileBrowser file = (FileBrowser) item;
                file.showSelector = false;
                file.selector = false;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the selection from every file currently in listData; files from pages not yet
     * loaded are not included.
     */
    private void selectAll() {
        selectedFiles.clear();
        selectMode = true;
        for (ListItem item : listData) {
            if (item instanceof FileBrowser) {
                FileBrowser file = (FileBrowser) item;
                file.showSelector = true;
                file.selector = true;
                selectedFiles.add(file);
            }
        }
        adapter.notifyDataSetChanged();
    }

    // 在前后摄像头的文件之间切换并重新加载第一页
    private void switchCameraFiles() {
        exitSelectMode();
        // Only 0 and 1 are swapped; any other value is left as is and the reload uses it
        // unchanged.
        if (cameraId == 0) {
            cameraId = 1;
        } else if (1 == cameraId) {
            cameraId = 0;
        }
        Log.i(TAG, "changeToRearFile: mCameraId---" + cameraId);
        requestFirstPage();
    }

    /**
     * 播放文件task
     */
    Runnable playTask = new Runnable() {
        @Override
        public void run() {
            // Uses selectedFile as it stands when the task runs, which is the file from the most
            // recent tap.
            Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
            intent.putExtra("localMediaFile", selectedFile);
            intent.putExtra("dir", AppEnv.NORMAL_DIR);
            intent.putExtra("file_type", "cycle");
            startActivity(intent);
            fileDeleted = false;
        }
    };

    /**
     * 显示选择框
     */
    public void showSelectToolBar() {
        // Only shows the toolbar; exitSelectMode hides it again.
        shareToolBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops thumbnail or other loading the adapter runs, as the cancel-select button does.
        if (adapter != null) {
            adapter.cancelLoading();
        }
        // Pending device deletes, transfers and scheduled loads are cancelled when the screen
        // pauses. A stopped transfer keeps its file queued (downloadRetry) for onResume.
        if (deleting) {
            // Cancelling stops the delete request currently in flight.
            OkHttpUtils.getInstance().cancelTag("del_tag");
        }
        if (loading) {
            recyclerView.setLoading(false);
            loading = false;
        }
        // The cancelled file stays at the head of selectedFiles because the download's onAfter
        // returns early on downloadRetry; onResume then restarts the queue from that file.
        if (downloading && !downloadComplete) {
            OkHttpUtils.getInstance().cancelTag(downloadTag);
            downloadRetry = true;
        }
        // Removes a pending scroll-triggered page load so it does not run while the screen is
        // paused.
        mainHandler.removeCallbacks(loadMoreTask);
        LogUtil.log("==============cycle fag pause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
