package com.belrario.app;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.ContentEncodingHttpClient;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Scrapes listing pages and collects image src values into a queue that DownloadPicThreadManager's
 * workers drain.
 */
public class AnjukeUtil {
    /**
     * 抓取安居客网站[param website]，并获取里面的所有图片src
     * <br>网址：[http://www.anjuke.com]
     *
     * @param website
     * @return BlockingQueue<String> src
     */
    public static BlockingQueue<String> getAllImgListFromAnjuke(String website) throws Exception {
        BlockingQueue<String> srcList = new LinkedBlockingQueue<String>();

        // A failed request yields "", which parses to an empty document, so the link list is empty
        // and the returned queue is empty rather than an exception.
        String html = requestWebsite(website);
        //获取房屋总链接列表
        List<String> list = getLinkListFromAnjuke(html);

        //获取所有图片image src
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String tmpHtml = requestWebsite(list.get(i));
            // Each detail page appends to the same queue, so the result holds the images of all
            // listings in listing order.
            getImgListFromAnjuke(tmpHtml, srcList);
        }

        return srcList;
    }

    /**
     * 从[param html]中抓取符合条件的img.src并加入[param list]
     *
     * @param html
     * @param list
     * @throws Exception
     */
    private static void getImgListFromAnjuke(String html, BlockingQueue<String> list) throws Exception {
        Document root = Jsoup.parse(html);
        //div.propPic
        Elements divElements = root.getElementsByClass("propPic");
        int imgDivSize = divElements.size();

        for (int i = 0; i < imgDivSize; i++) {
            // A propPic div with no img (a video, say) is skipped.
            Element img = divElements.get(i).getElementsByTag("img").first();
            if (img == null) {
                continue;
            }
            //图片加入到列表
            list.put(img.attr("src"));
        }
    }

    /**
     * 从[param html]获取安居客所有房屋网址链接
     * @param html
     * @return
     */
    private static List<String> getLinkListFromAnjuke(String html) {
        List<String> list = new ArrayList<String>();

        Document root = Jsoup.parse(html);
        // Links with class "t" are taken as the listing links on the search result page.
        Elements children = root.getElementsByClass("t");
        int size = children.size();
        //最多抓取 HOUSECOUNT 套房屋
        if(size > MainApp.HOUSECOUNT)
        	size = MainApp.HOUSECOUNT;
        
        for (int i = 0; i < size; i++) {
            Element houseDiv = children.get(i);
            String tmp = houseDiv.attr("href");
            //去掉链接中"?"之后的参数，没有参数的链接原样保留
            int query = tmp.indexOf("?");
            list.add(query < 0 ? tmp : tmp.substring(0, query));
        }

        return list;
    }

    /**
     * 根据指定的网址，获取网页html
     *
     * @param url
     * @return
     */
    private static String requestWebsite(String url) {
        try {
            HttpGet get = new HttpGet(url);
            //设置GZIP
            // ContentEncodingHttpClient decompresses gzip or deflate responses so EntityUtils
            // receives plain text.
            HttpClient client = new ContentEncodingHttpClient();

            HttpResponse response = client.execute(get);
            //解析response内容
            String html = EntityUtils.toString(response.getEntity());
            client.getConnectionManager().shutdown();

            return html;
        } catch (Exception e) {
            // Any network or parse failure is printed and maps to "", which callers treat as a
            // page with no results.
            e.printStackTrace();
            return "";
        }
    }
}
