/*
 * Downloads a fixed queue of image URLs in parallel. The constructor submits 15 workers to its own
 * pool, then releases them all at once through a one-shot latch. Each worker polls the shared
 * queue until it is empty and saves every image with downloadPic under picDownFile/keyword. The
 * folder path is read from MainApp's static field at download time. The caller shuts the pool down
 * through getExe and waits for it to terminate to know that every file is written.
 */
package com.belrario.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Starts 15 workers that share one queue of image URLs and write each image under
 * picDownFile/keyword.
 */
public class DownloadPicThreadManager {
    private ExecutorService exe = Executors.newFixedThreadPool(15);
    /**
     * Has a count of one: workers block on it in run, and the single countDown at the end of the
     * constructor releases all of them.
     */
    private CountDownLatch begin = new CountDownLatch(1);

    /**
     * This initial queue is replaced in the constructor by the caller's queue, which all workers
     * then drain.
     */
    private BlockingQueue<String> srcList = new LinkedBlockingQueue<String>();

    private String keyword;

    public DownloadPicThreadManager(BlockingQueue<String> srcList, String keyword) {
        super();
        //赋值一下
        this.srcList = srcList;
        this.keyword = keyword;
        //启动线程池
        for (int i = 0; i < 15; i++) {
            // submit runs each ImageThread as a plain Runnable on a pool thread; the index i only
            // labels log lines.
            exe.submit(new ImageThread(i, begin));
        }
        //所有线程提交完毕后，begin.countDown()
        begin.countDown();
    }

    class ImageThread extends Thread {
        //线程ID
        private int threadIdx;
        //启动信号
        private CountDownLatch startSignal;

        public ImageThread(int i, CountDownLatch begin) {
            this.threadIdx = i;
            this.startSignal = begin;
        }

        @Override
        public void run() {
            try {
                startSignal.await();//启动
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Checking size and then polling is not atomic. Two workers can both see one item
            // left; the second then gets null from poll and leaves the loop.
            while (srcList.size() > 0) {
                try {
                    String url = srcList.poll();
                    //队列已被其他线程取空
                    if (url == null) {
                        break;
                    }
                    // An empty string (an image or link with no address) is skipped.
                    if (("").equals(url)) {
                        continue;
                    }
                    System.out.println("[" + threadIdx + "][图片left:" + srcList.size() + "]线程开始抓取image-->" + url);
                    if (!"".equals(url)) {
                        downloadPic(url, keyword);
                    }
                } catch (Exception e) {
                    // A failure on one URL, including a rejected extension from downloadPic, is
                    // printed, and the worker goes on to the next URL.
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 下载图片
     *
     * @param url
     * @param keyword
     * @throws Exception
     */
    private void downloadPic(String url, String keyword) throws Exception {
        HttpGet get = new HttpGet(url);
        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(get);

        InputStream input = response.getEntity().getContent();
        // '/' works as the separator on Windows and Linux alike.
        String dir = MainApp.picDownFile + "/" + keyword + "/";

        System.out.println("file:" + dir);
        File path = new File(dir);
        if (!path.exists()) {
            path.mkdirs();
        }
        // Takes everything from the last dot, so .../b/pic.jpg gives .jpg. A URL with no dot makes
        // substring(-1) throw, and a URL whose last dot is in the host, such as host.com/img,
        // gives .com/img, which the next check rejects.
        String ext = url.substring(url.lastIndexOf("."));
        if (ext.indexOf('/') >= 0 || ext.indexOf('\\') >= 0 || ext.indexOf(':') >= 0) {
            input.close();
            throw new IOException("Invalid image file extension: " + ext);
        }
        // The name starts with the current time in milliseconds; createTempFile adds a random
        // part and creates the file, so workers finishing in the same millisecond don't collide.
        File file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ext, path);
        System.out.println("file2:" + file);

        FileOutputStream fos = new FileOutputStream(file);
        byte[] buffer = new byte[1024 * 1024];// 1MB
        int len = 0;
        try {
            while ((len = input.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } finally {
            // Closes both streams and shuts the client's connections even if reading or writing
            // throws.
            fos.close();
            input.close();
            client.getConnectionManager().shutdown();
        }
    }

    public ExecutorService getExe() {
        return exe;
    }

    /**
     * A new pool only changes what later getExe calls return; the workers already submitted keep
     * running in the old pool.
     */
    public void setExe(ExecutorService exe) {
        this.exe = exe;
    }
}
