/*
 * Shows a set of photos in a swipeable, zoomable pager and lets the user share, download or delete
 * the photo on screen. initData picks the list and initView builds the pager over it. The pager
 * callbacks keep currentPage and selectedFile pointing at the visible photo, and the share,
 * download and delete actions read those fields. Share and the publish button first leave the
 * camera's playback mode when WifiUtils.logWifiSsid returns true, then call
 * WifiUtils.connectDvrWifi and stop UdpService. Deleting removes the file on the phone or asks the
 * camera to delete it, then posts a DeleteFileEvent and rebuilds the pager, closing the screen
 * once the list is empty.
 */
package com.vallator.dvr.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bm.library.PhotoView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.vallator.dvr.BaseActivity;
import com.vallator.dvr.R;
import com.vallator.dvr.event.DeleteFileEvent;
import com.vallator.dvr.ui.device.CapturePhotoFragment;
import com.vallator.dvr.ui.device.UdpService;
import com.vallator.dvr.utils.FileUtils;
import com.vallator.dvr.utils.LogUtil;
import com.vallator.dvr.utils.StorageUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.config.AppEnv;
import dvr.oneed.com.ait_wifi_lib.config.CameraUrlBuilder;
import dvr.oneed.com.ait_wifi_lib.command.CameraProvider;
import dvr.oneed.com.ait_wifi_lib.command.FileOperation;
import dvr.oneed.com.ait_wifi_lib.util.ConfigStore;
import dvr.oneed.com.ait_wifi_lib.util.WifiUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;

/**
 * Serves as its own page-change listener and as the click handler for the three bottom buttons, so
 * pager events reach onPageScrolled and onPageSelected, and button taps reach onClick.
 */
public class ImageDetailsActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String TAG = "ImageDetailsActivity";
    /**
     * Backing list for the pager. The delete paths call remove on it directly, and the adapter
     * reads its size and entries live.
     */
    private List<FileBrowser> fileList;
    private ViewPager viewPager;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Index shown first, taken from the "image_position" extra, or 0 when the extra is absent.
     */
    private int startPosition;
    /**
     * Target directory for downloads, from the "dir" extra. It also chooses the delete path: null
     * means phone-only, anything else means a camera delete plus a local cleanup.
     */
    private String saveDir;
    private ImageButton publishButton;
    private ImageButton shareButton;
    private ImageButton deleteButton;
    /**
     * File under the pager, assigned only in onPageScrolled. Share and delete read it, so it stays
     * null until the pager has reported a scroll.
     */
    private FileBrowser selectedFile;
    /**
     * Visible page index, copied from viewPager.getCurrentItem() in onPageScrolled. It starts at 0
     * whatever startPosition is.
     */
    private int currentPage;
    /**
     * Like photoView, this holds the page the adapter built most recently, which can be a
     * neighbour of the visible page.
     */
    private FileBrowser pageFile;
    /**
     * One field shared by the download and delete dialogs. Each show replaces the reference, and
     * the download's onAfter dismisses whichever dialog the field holds at that moment.
     */
    private AlertDialog progressDialog;
    private boolean isDownloading;
    private boolean downloadComplete;
    private int downloadRetryCount;
    private final static int MAX_RETRY_COUNT = 3;
    private String savedFilePath;
    WifiManager wifiManager;
    PhotoView photoView;

    private DialogInterface.OnClickListener noOpClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };


    /**
     * Any dismissal of the download dialog cancels every request tagged "v_download", including
     * the dismiss done by the download's own onAfter.
     */
    private DialogInterface.OnDismissListener downloadDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            OkHttpUtils.getInstance().cancelTag("v_download");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.image_details);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        saveDir = intent.getStringExtra("dir");
        fileList = FileOperation.getInstance().listImages(AppEnv.PHOTO_DIR);
        List<FileBrowser> sharePics = FileOperation.getInstance().listImages(AppEnv.SHARE_PIC_DIR);
        fileList.addAll(sharePics);
        // The pager shows the list passed as "localMediaFileList" (the live screen's new photo),
        // else the one cached by CapturePhotoFragment. This assignment replaces the list built
        // from the two directories above.
        fileList = intent.hasExtra("localMediaFileList")
                ? (List<FileBrowser>) intent.getSerializableExtra("localMediaFileList")
                : CapturePhotoFragment.getCachedFiles();
        Log.i(TAG, "initData: localMediaFileList---" + fileList.size());
        Log.i(TAG, "initData: ");
        // initView reads fileList and startPosition, so it relies on this method having run first.
        startPosition = intent.getIntExtra("image_position", 0);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected  void onDestroy (){
        super.onDestroy();

    }

    @Override
    protected void initView() {
        initTitleBar(true, "");
        rightText.setText(R.string.share);
        // The second argument is whether the intent carried "localMediaFileList", so the right
        // button's setup depends on where the list came from.
        setRightButton(R.drawable.fengxiang, getIntent().hasExtra("localMediaFileList"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareImage();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // ViewPager raises any limit below 1 to 1, so the neighbouring pages are still built.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setPageMargin(5);
        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The listener is added only after this jump, so the move to startPosition does not go
        // through onPageSelected. That is why the title is set by hand below.
        viewPager.setCurrentItem(startPosition);
        viewPager.addOnPageChangeListener(this);
        viewPager.setEnabled(false);
        // The integer addition happens before string concatenation. For example, startPosition 2
        // with 10 files gives "3/10".
        setTitleText(startPosition + 1 + "/" + fileList.size());
        publishButton = (ImageButton) findViewById(R.id.ib_publish);
        shareButton = (ImageButton) findViewById(R.id.ib_share);
        deleteButton = (ImageButton) findViewById(R.id.ib_delete);
        publishButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    /**
     * Reuses the shared dialog layout and hides the second text and the OK button, so only cancel
     * remains. Cancel dismisses the dialog and aborts requests tagged "v_download".
     */
    private void showDownloadDialog() {
        progressDialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.dialog_xhf_r1001, null);
        progressDialog.setView(view, 0, 0, 0, 0);
        ImageView img = (ImageView) view.findViewById(R.id.dialog_xhf_img);
        TextView textView1 = (TextView) view.findViewById(R.id.dialog_xhf_tv1);
        TextView textView2 = (TextView) view.findViewById(R.id.dialog_xhf_tv2);
        Button no = (Button) view.findViewById(R.id.dialog_xhf_no);
        Button yes = (Button) view.findViewById(R.id.dialog_xhf_ok);
        textView1.setText(R.string.xhf_img_down_single_tips);
        textView2.setVisibility(View.GONE);
        yes.setVisibility(View.GONE);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.dismiss();
                OkHttpUtils.getInstance().cancelTag("v_download");
            }
        });
        progressDialog.setOnDismissListener(downloadDismissListener);
        progressDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ib_publish:
                //将视频变成实时视频
                stopPlayback();
                break;
            case R.id.ib_share:
                //下载图片
                downloadImage(fileList.get(currentPage).filePath, saveDir);
                break;
            case R.id.ib_delete:
                //删除图片
                showDeleteDialog();
                break;
            default:
                break;
        }
    }

    private void shareImage() {
        if (WifiUtils.logWifiSsid(wifiManager, this)) {
            if (ConfigStore.getString(this, "c_model", "m_preview").equals("m_playback")) {
                CameraProvider.getInstance().exitPlayback(ImageDetailsActivity.this, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }


                    public void handleResponse(String response) {
                        if (response.contains(CameraUrlBuilder.PLAYBACK_FLAG)) {

                            ConfigStore.putString(ImageDetailsActivity.this, "c_model", "m_preview");
                        }
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        WifiUtils.connectDvrWifi(wifiManager, ImageDetailsActivity.this, false);
                        ImageDetailsActivity.this.stopService(new Intent(ImageDetailsActivity.this, UdpService.class));
                    }
                });
            } else {
                WifiUtils.connectDvrWifi(wifiManager, ImageDetailsActivity.this, false);
                ImageDetailsActivity.this.stopService(new Intent(ImageDetailsActivity.this, UdpService.class));

            }
        }
        // Runs right after exitPlayback is sent, not in its callback, so the chooser opens without
        // waiting for the camera's answer. It also runs when logWifiSsid returns false.
        startShareIntent();
    }

    private void startShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(selectedFile.filePath)));
        startActivity(Intent.createChooser(intent, getString(R.string.share_to)));
    }

    private void downloadImage(final String url, String dir) {
        // Stops before any request is made when StorageUtil.getAvailableSize() is below 100.
        if (StorageUtil.getAvailableSize() < 100) {
            showToast(getString(R.string.rem_sdcard_memory_not_enough));
            return;
        }
        String saveFileName = FileUtils.getFileName(url);
        String timeDigits = String.valueOf(System.currentTimeMillis());
        // Keeps the last five digits of the millisecond clock. For a clock ending in 73519,
        // "IMG_0042.JPG" is saved as "IMG73519_0042.JPG". Every "IMG" in the name gets the digits,
        // and a name without "IMG" is kept unchanged.
        timeDigits = timeDigits.substring((timeDigits.length() - 5), timeDigits.length());
        saveFileName = saveFileName.replace("IMG", "IMG" + timeDigits);
        Log.i(TAG, "downloadVideo: saveFileName---" + saveFileName);
        savedFilePath = dir + File.separator + saveFileName;
        // The "v_download" tag is what lets the dialog's cancel button and dismiss listener abort
        // this request. FileCallBack writes the body to dir plus saveFileName.
        OkHttpUtils
                .get()
                .url(url)
                .tag("v_download")
                .build()
                .execute(new FileCallBack(dir, saveFileName) {

                    @Override
                    public void onBefore(Request request) {
                        super.onBefore(request);
                        // The progress dialog opens only once the request is about to start, and
                        // the state flags are reset here.
                        showDownloadDialog();
                        downloadComplete = false;
                    }

                    @Override
                    public void inProgress(float progress, long total) {
                        long totalMb = total / 1024 / 1024;
                        LogUtil.print((int) (progress * 100) + "%  " + total);
                        isDownloading = true;
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                    }

                    @Override
                    public void onAfter() {
                        // Runs after success and after failure alike, so the dialog always closes
                        // and the download state is reset.
                        super.onAfter();
                        progressDialog.dismiss();
                        downloadComplete = true;
                        isDownloading = false;
                        downloadRetryCount = 0;
                    }

                    @Override
                    public void onResponse(File response) {
                    }
                });
    }

    /**
     * Asks for confirmation in the shared dialog layout. With no save directory, yes deletes the
     * phone file. Otherwise it sends the camera a delete for the path minus its first 17
     * characters, then clears the local copy.
     */
    private void showDeleteDialog() {
        progressDialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(this, R.layout.dialog_xhf_r1001, null);
        progressDialog.setView(view, 0, 0, 0, 0);
        ImageView img = (ImageView) view.findViewById(R.id.dialog_xhf_img);
        TextView textView1 = (TextView) view.findViewById(R.id.dialog_xhf_tv1);
        TextView textView2 = (TextView) view.findViewById(R.id.dialog_xhf_tv2);
        Button no = (Button) view.findViewById(R.id.dialog_xhf_no);
        Button yes = (Button) view.findViewById(R.id.dialog_xhf_ok);
        img.setImageResource(R.drawable.delete_icon);
        textView1.setText(R.string.xhf_delete_tips);
        textView2.setVisibility(View.GONE);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.dismiss();
                if (saveDir == null) {
                    if (selectedFile != null) {
                        FileUtils.deleteFile(selectedFile.filePath);
                        fileList.remove(selectedFile);
                    }
                    // Runs even when selectedFile is null, so the toast, event and pager refresh
                    // still happen with nothing removed.
                    refreshAfterDelete();

                } else {
                    String deleteFile = selectedFile.filePath.substring(17, selectedFile.filePath.length());
                    Log.i(TAG, "onClick: deleteFile---" + deleteFile);
                    CameraProvider.getInstance().deleteFile(ImageDetailsActivity.this, deleteFile, new StringCallback() {
                        private boolean deleted;

                        @Override
                        public void onError(Call call, Exception e) {

                        }

                        @Override
                        public void onResponse(String response) {
                            handleResponse(response);
                        }


                        public void handleResponse(String response) {
                            LogUtil.print("delSingleFile onResponse=" + response);
                            // Only this handler sets the flag, so it stays false when the request
                            // fails.
                            deleted = response.contains(CameraUrlBuilder.SUCCESS_FLAG);
                        }

                        // The local copy is deleted and removed from the list in onAfter; for a
                        // camera photo only when the camera answered the delete with OK (the live
                        // screen's photo is a file on the phone).
                        @Override
                        public void onAfter() {
                            super.onAfter();
                            if (!deleted && selectedFile.filePath.startsWith("http")) {
                                return;
                            }
                            // Builds the local copy path from saveDir and the file's name. For
                            // example, saveDir "/sdcard/DVR" and a path ending "IMG_0042.JPG" give
                            // "/sdcard/DVR/IMG_0042.JPG".
                            FileUtils.deleteFile(saveDir + File.separator + FileUtils.getFileName(selectedFile.filePath));
                            fileList.remove(selectedFile);
                            refreshAfterDelete();
                            LogUtil.print("delSingleFile onAfter");

                        }
                    });

                }
            }
        });
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.dismiss();
            }
        });
        progressDialog.show();
    }

    /**
     * Called after fileList has already lost the entry, so the count, the title and the empty
     * check all see the new size.
     */
    private void refreshAfterDelete() {
        showToast(getString(R.string.rem_video_deleted));
        postDeleteEvent();
        // getItemPosition returns POSITION_NONE, so every live page is rebuilt and the pages after
        // the removed entry show their shifted files.
        pagerAdapter.notifyDataSetChanged();
        // ViewPager clamps the index to the last page. After deleting the last of five photos,
        // currentPage 4 lands on index 3.
        viewPager.setCurrentItem(currentPage);
        setTitleText(currentPage + 1 + "/" + fileList.size());
        if (fileList.size() == 0) {
            showToast(getString(R.string.photo_delete_complete));
            finish();
        }
    }

    /**
     * Posts on the default EventBus so that other subscribers can drop the same FileBrowser. The
     * JSON log records which entry was posted.
     */
    private void postDeleteEvent() {
        DeleteFileEvent deleteFileEvent = new DeleteFileEvent();
        deleteFileEvent.file = selectedFile;
        EventBus.getDefault().post(deleteFileEvent);
        LogUtil.print("notiEventDelete:" + new Gson().toJson(selectedFile));
    }


    /**
     * Runs the same camera sequence as shareImage but opens no chooser.
     */
    private void stopPlayback() {
        if (WifiUtils.logWifiSsid(wifiManager, this)) {
            // exitPlayback is sent only when the stored "c_model" is "m_playback" (the default is
            // "m_preview"). The stored mode goes back to "m_preview" only if the reply contains
            // PLAYBACK_FLAG, but reconnecting and stopping UdpService happen in onAfter either
            // way.
            if (ConfigStore.getString(this, "c_model", "m_preview").equals("m_playback")) {
                CameraProvider.getInstance().exitPlayback(ImageDetailsActivity.this, new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e) {

                    }

                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }


                    public void handleResponse(String response) {
                        if (response.contains(CameraUrlBuilder.PLAYBACK_FLAG)) {

                            ConfigStore.putString(ImageDetailsActivity.this, "c_model", "m_preview");
                        }
                    }

                    @Override
                    public void onAfter() {
                        super.onAfter();
                        WifiUtils.connectDvrWifi(wifiManager, ImageDetailsActivity.this, false);
                        ImageDetailsActivity.this.stopService(new Intent(ImageDetailsActivity.this, UdpService.class));
                    }
                });
            } else {
                WifiUtils.connectDvrWifi(wifiManager, ImageDetailsActivity.this, false);
                ImageDetailsActivity.this.stopService(new Intent(ImageDetailsActivity.this, UdpService.class));

            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Reads getCurrentItem rather than position, because during a drag position names the
        // leftmost page on screen.
        currentPage = viewPager.getCurrentItem();
        selectedFile = fileList.get(currentPage);
    }

    @Override
    public void onPageSelected(int position) {
        LogUtil.print("currentPage=" + position);
        Log.i(TAG, "onPageSelected: mCurrentPage---" + currentPage);
        // position is zero-based, so the third page shows "3/" followed by the size.
        setTitleText(position + 1 + "/" + fileList.size());
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Builds a fresh PhotoView for each page and stores it in the shared field,
            // overwriting the previous reference.
            photoView = new PhotoView(ImageDetailsActivity.this);
            photoView.enable();
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            pageFile = fileList.get(position);
            Log.i(TAG, "instantiateItem: position---" + position);
            Log.i(TAG, "instantiateItem: path---" + pageFile.filePath);
            // Disk caching and the memory cache are both off, so each rebuilt page reloads its
            // bitmap from the path or URL.
            Glide.with(ImageDetailsActivity.this).load(pageFile.filePath).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(photoView);
            photoView.setTag(position);
            container.addView(photoView);

            return photoView;
        }


        @Override
        public int getCount() {

            return fileList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page's view from the pager's container.
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every page as changed, which makes notifyDataSetChanged destroy and rebuild
            // them after a deletion.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {

            // Identity comparison works because instantiateItem returns the view itself as the
            // page key.
            return view == o;
        }
    }
}
