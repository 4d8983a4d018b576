/*
 * ORMLite maps each instance to one row of the indexlist table, keyed by id, and the class is
 * Serializable so it can be passed between components. Every stored column is a string. slideShow
 * holds a JSON array that getImageList parses into ArticleSlideShow objects on each call, without
 * caching the result.
 */
package com.zenmenix.weekly.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页实体类
 *
 */
@DatabaseTable(tableName = "indexlist")
public class IndexBean implements Serializable {
    private static final long serialVersionUID = -4852564662746009000L;

    /**
     * Primary key of the indexlist table; ORMLite treats equal ids as the same row.
     */
    @DatabaseField(id = true)
    public String id;
    @DatabaseField
    public String index_title;
    @DatabaseField
    public String author;
    @DatabaseField
    public String from;
    @DatabaseField
    public String content;
    @DatabaseField
    public String summary;
    @DatabaseField
    public String position;
    @DatabaseField
    public String artitype;
    @DatabaseField
    public String intro;
    @DatabaseField
    public String magazineid;
    @DatabaseField
    public String index_img_url;
    @DatabaseField
    public String mp4Url;//视频地址
    @DatabaseField
    public String jump_article_url;
    @DatabaseField
    public String slideShow;//多图地址图的json
    @DatabaseField
    public String json;
    @DatabaseField
    public String shareUrl;

    /**
     * Returns a new list on each call, empty when slideShow is null or "". Each array element must
     * be an object with vsrc, hsrc, title and link. getString throws if any of them is missing.
     */
    public ArrayList<ArticleSlideShow> getImageList() {
        ArrayList<ArticleSlideShow> articleSlideShowList = new ArrayList<ArticleSlideShow>();
        if (slideShow != null && !slideShow.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(slideShow);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsObj = jsonArray.getJSONObject(i);
                    String vsrc = jsObj.getString("vsrc");
                    String hsrc = jsObj.getString("hsrc");
                    String title = jsObj.getString("title");
                    String link = jsObj.getString("link");

                    ArticleSlideShow slideShowBean = new ArticleSlideShow();
                    slideShowBean.vsrc = vsrc;
                    slideShowBean.hsrc = hsrc;
                    slideShowBean.title = title;
                    slideShowBean.link = link;
                    articleSlideShowList.add(slideShowBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Items parsed before the failure are kept. For example, a three-item array whose
                // second item lacks link returns one item.
                return articleSlideShowList;
            }
        }

        return articleSlideShowList;
    }
}
