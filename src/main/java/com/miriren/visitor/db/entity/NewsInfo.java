/*
 * A serializable news item holding an id, name, date, detail text, image URL, link URL and status,
 * all as package-private fields with matching getters and setters. Date and status are kept as
 * strings, so any parsing or comparison is left to callers.
 */
package com.miriren.visitor.db.entity;

import java.io.Serializable;

public class NewsInfo implements Serializable {
    /**
     * This is a primitive long, so a missing id reads as 0.
     */
    long id;
    String newsDate;
    String newsDetail;
    String newsImageUrl;
    String newsName;
    String newsStatus;
    String newsUrl;

    public long getId() {
        return id;
    }

    public String getNewsDate() {
        return newsDate;
    }

    public String getNewsDetail() {
        return newsDetail;
    }

    public String getNewsImageUrl() {
        return newsImageUrl;
    }

    public String getNewsName() {
        return newsName;
    }

    public String getNewsStatus() {
        return newsStatus;
    }

    public String getNewsUrl() {
        return newsUrl;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNewsDate(String newsDate) {
        this.newsDate = newsDate;
    }

    public void setNewsDetail(String newsDetail) {
        this.newsDetail = newsDetail;
    }

    public void setNewsImageUrl(String newsImageUrl) {
        this.newsImageUrl = newsImageUrl;
    }

    public void setNewsName(String newsName) {
        this.newsName = newsName;
    }

    public void setNewsStatus(String newsStatus) {
        this.newsStatus = newsStatus;
    }

    public void setNewsUrl(String newsUrl) {
        this.newsUrl = newsUrl;
    }
}
