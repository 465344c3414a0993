/*
 * Collects image URLs for one search-results URL. It fetches the results page, takes the house
 * links from the children of the first list_pic element and fetches each house page. On each house
 * page it queues the href of the first anchor in chosen img blocks. House links are built with
 * MainApp.soufunCity, which must hold the right city before the call. A results page without the
 * expected markup, including the empty string returned after a failed request, makes the lookups
 * throw, and the exception reaches the caller.
 */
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

public class SoufunUtil {
    /**
     * 抓取搜房帮网站[param website]，并获取里面的所有图片src
     * <br>网址：[http://www.soufun.com]
     *
     * @param website
     * @return BlockingQueue<String> src
     */
    public static BlockingQueue<String> getAllImgListFromSoufun(String website) throws Exception {
        BlockingQueue<String> srcList = new LinkedBlockingQueue<String>();

        // A failed request yields "", and parsing "" finds no list_pic, so get(0) in
        // getLinkListFromSoufun throws.
        String html = requestWebsite(website);
        //获取房屋总链接列表
        List<String> list = getLinkListFromSoufun(html);

        //获取所有图片image src
        int size = list.size();
        for (int i = 0; i < size; i++) {
            String tmpHtml = requestWebsite(list.get(i));
            getImgListFromSoufun(tmpHtml, srcList);
        }

        return srcList;
    }

    /**
     * 从[param html]中抓取符合条件的图片链接并加入[param list]
     *
     * @param html
     * @param list
     * @throws Exception
     */
    private static void getImgListFromSoufun(String html, BlockingQueue<String> list) throws Exception {
        Document root = Jsoup.parse(html);
        //div.img
        Elements divElements = root.getElementsByClass("img");
        // Caps the range; i then runs from 2 to imgDivSize and stays below the real count. Ten
        // divs become 6, giving indexes 2 to 6. Seven divs stay 7 and also give 2 to 6. Five divs
        // give 2 to 4.
        int imgDivSize = divElements.size();
        //限制处理的div数量
        if(imgDivSize > 7)
        	imgDivSize = 6;
        //跳过前两个div
        for (int i = 2; i <= imgDivSize && i < divElements.size(); i++) {
            //div.img
            Elements imgElements = divElements.get(i).getElementsByClass("img");
            int imgSize = imgElements.size();
            Element link = null;
            String src = "";
            for (int j = 0; j < imgSize; j++) {
                //a，没有链接的图片块跳过
                link = imgElements.get(j).getElementsByTag("a").first();
                if (link == null) {
                    continue;
                }

                // The anchor's href, not an img src, is queued as the image URL to download.
                src = link.attr("href");
                list.put(src);
            }

        }
    }

    /**
     * 从[param html]获取搜房帮所有房屋网址链接
     * @param html
     * @return
     */
    private static List<String> getLinkListFromSoufun(String html) {
        List<String> list = new ArrayList<String>();

        Document root = Jsoup.parse(html);
        // Throws IndexOutOfBoundsException when no list_pic element exists.
        Element parentDivList = root.getElementsByClass("list_pic").get(0);
        Elements children = parentDivList.children();
        int size = children.size();
        // The last child is left out of the house list.
        size = size - 1;
        for (int i = 0; i < size; i++) {
            Element houseDiv = children.get(i);
            //p.housetitle
            Element houseInfoP = houseDiv.getElementsByClass("housetitle").get(0);
            //a
            Element houseInfoA = houseInfoP.getElementsByTag("a").get(0);
            // The href is taken as site-relative and prefixed with the host for the city in
            // MainApp.soufunCity.
            String tmp = ("http://esf."+MainApp.soufunCity+".soufun.com") + houseInfoA.attr("href");
            list.add(tmp);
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
            HttpClient client = new ContentEncodingHttpClient();

            HttpResponse response = client.execute(get);
            //解析response内容
            String html = EntityUtils.toString(response.getEntity());
            client.getConnectionManager().shutdown();

            return html;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and returns "", which the next parse turns into an empty
            // document.
            return "";
        }
    }
}
