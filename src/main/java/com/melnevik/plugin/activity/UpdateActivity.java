/*
 * Downloads an APK from the "url" intent extra on a background thread, saves it as the app name
 * plus "_update.apk" in the Download folder of external storage, and then opens the system
 * installer on it. The worker thread hands progress to the UI thread, which shows it on the
 * progress bar, a percentage label and a notification with id 1; completion cancels that
 * notification. isUpdating stays true while the transfer runs, which blocks leaving the screen
 * through back or the back icon. On failure the bar shows its error state and the screen can be
 * left again.
 */
package com.melnevik.plugin.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.panwrona.downloadprogressbar.library.DownloadProgressBar;
import com.melnevik.xyjh.R;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UpdateActivity extends Activity {

    DownloadProgressBar progressBar;
    TextView progressTv;
    String appName;

    NotificationManager notificationManager;
    NotificationCompat.Builder builder;


    int progress = 0;
    /**
     * Last percentage pushed to the UI; it starts at -1 so the first computed value, even 0,
     * triggers an update. It is written on the UI thread and read on the worker thread.
     */
    int lastProgress = -1;

    Handler handler = new Handler();

    Downloader downloader;

    /**
     * Set at the start of the worker thread and cleared on the UI thread when success or failure
     * is shown; tryFinish reads it.
     */
    boolean isUpdating = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tryFinish();
            }
        });
        progressBar = findViewById(R.id.progress_bar_download);
        progressTv = findViewById(R.id.tv_progress);
        appName = getResources().getString(R.string.app_name);

        String downloadUrl = getIntent().getStringExtra("url");

        startUpdateApk(Uri.parse(downloadUrl));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Starts as an indeterminate bar; each progress update rebuilds it as a determinate bar
        // with the percentage in the title.
        builder = new NotificationCompat.Builder(this).setSmallIcon(R.mipmap.icon)
                .setTicker(appName + "升级包下载中")
                .setProgress(100, 0, true)
                .setAutoCancel(true);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                tryFinish();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shared by the back key and the back icon: while a download runs it only shows a toast, so
     * the screen closes itself once the installer is launched.
     */
    private void tryFinish() {
        if (isUpdating) {
            Toast.makeText(this, "下载完毕后会自动退出该界面", Toast.LENGTH_LONG).show();
        } else {
            finish();
        }
    }

    private void startUpdateApk(final Uri downloadUri) {
        progressBar.playManualProgressAnimation();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isUpdating = true;
                    downloader = new UrlConnectionDownloader(UpdateActivity.this);

                    // Blocking network call, so it runs on this worker thread; the loop below
                    // treats a negative content length as unknown.
                    Downloader.Response response = downloader.load(downloadUri, 1);
                    long fileSize = response.getContentLength();
                    InputStream inputStream = response.getInputStream();
                    File sdcardDir = Environment.getExternalStorageDirectory();
                    // mkdir creates only the last level, so this relies on the external storage
                    // root already existing.
                    File folder = new File(sdcardDir + File.separator + "Download");
                    if (!folder.exists()) {
                        folder.mkdir();
                    }

                    final File saveFilePath = new File(folder, appName + "_update.apk");
                    FileOutputStream fos = new FileOutputStream(saveFilePath);

                    long downFileSize = 0;
                    byte[] buffer = new byte[4096];
                    int readSize = 0;
                    // The loop keeps running after end of stream when the length is unknown, so
                    // that one extra pass can mark completion. For example, with length -1 and
                    // 10000 bytes read, the final -1 read sets fileSize to 10000 and readSize to
                    // 0, so downFileSize equals fileSize and the success branch runs.
                    while ((readSize = inputStream.read(buffer)) != -1 || fileSize < 0) {
                        if (readSize == -1) {
                            // 服务端未给出长度时，读完即下载完成
                            fileSize = downFileSize;
                            readSize = 0;
                        }
                        downFileSize += readSize;
                        // Truncated percentage: 2048 of 8192 bytes gives 25, and 8191 of 8192
                        // gives 99. With an unknown length it stays 0 until the last pass.
                        progress = fileSize > 0 ? (int) (100 * ((double) downFileSize) / fileSize) : 0;
                        fos.write(buffer, 0, readSize);
                        // Exact equality is the only completion test, so a known length must match
                        // the bytes read exactly for the installer to open.
                        if (downFileSize == fileSize) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isUpdating = false;
                                    progressTv.setText("下载完成");
                                    progressBar.playToSuccess();
                                    notificationManager.cancel(1);

                                    // Waits 1500 ms so the success state stays visible before the
                                    // activity finishes and the installer opens.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            finish();
                                            Intent i = new Intent(Intent.ACTION_VIEW);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                Uri fileUri = FileProvider.getUriForFile(UpdateActivity.this, "com.melnevik.xyjh.fileProvider", saveFilePath);
                                                i.setDataAndType(fileUri, "application/vnd.android.package-archive");

                                            } else {
                                                i.setDataAndType(Uri.fromFile(saveFilePath), "application/vnd.android.package-archive");
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            }
                                            startActivity(i);
                                        }
                                    }, 1500);
                                }
                            });
                            // Leaves the loop at once, so the streams are flushed and closed right
                            // after the success UI is queued.
                            break;
                        } else if (lastProgress != progress) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressTv.setText(progress + "%");
                                    progressBar.setProgress(progress);
                                    notificationManager.notify(1, builder.setContentTitle(appName + "下载" + progress + "%")
                                            .setProgress(100, progress, false)
                                            .build());
                                    lastProgress = progress;
                                }
                            });
                        }
                    }
                    fos.flush();
                    fos.close();
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.playToError();
                            progressTv.setText("下载失败");
                            isUpdating = false;
                        }
                    });
                }
            }
        }).start();
    }
}
