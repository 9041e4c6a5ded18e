/*
 * Binds NewsInfo items to rows that show an image, a title, a date and a detail text; the image
 * comes from the image base URL plus the item's image path. The list is replaced with setNews,
 * extended with addNews and read live with getNews. None of them notifies, so the caller must
 * refresh the view after changing the data.
 */
package com.miriren.visitor.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.miriren.visitor.R;
import com.miriren.visitor.api.AppConfig;
import com.miriren.visitor.core.AppInitializer;
import com.miriren.visitor.db.entity.NewsInfo;
import com.miriren.visitor.utils.AppUtils;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.ArrayList;

/**
 * 信息动态 adapter
 */
public class NewsRecyclerAdapter extends RecyclerView.Adapter<NewsRecyclerAdapter.NewsViewHolder> {

    private Context context;
    private Resources resources;
    private LayoutInflater inflater;
    private ArrayList<NewsInfo> newsList;

    public NewsRecyclerAdapter(Context context) {
        this.context = context;
        this.resources = this.context.getResources();
        this.inflater = LayoutInflater.from(this.context);
        AppUtils.initContext(this.context);
        newsList = new ArrayList<>();
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_news_list, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        NewsInfo news = newsList.get(position);
        // Requires the context passed in to be an RxAppCompatActivity; the image path is appended
        // to the base URL as it is.
        AppInitializer.loadImage(holder.image, AppConfig.getImageBaseUrl((RxAppCompatActivity) context) + news.getNewsImageUrl(), true);
        holder.titleText.setText(news.getNewsName());
        holder.dateText.setText(news.getNewsDate());
        holder.detailText.setText(news.getNewsDetail());
    }

    @Override
    public int getItemCount() {
        return newsList.size();
    }

    /**
     * 设置信息动态数据
     *
     * @param news 信息列表
     */
    public void setNews(ArrayList<NewsInfo> news) {
        // Keeps the given list itself, so a later addNews also grows the caller's list; it must
        // not be null.
        this.newsList = news;
    }

    /**
     * 添加信息动态数据
     *
     * @param newNews 新的信息动态
     */
    public void addNews(ArrayList<NewsInfo> newNews) {
        // Appends after the rows already held; newNews must not be null.
        this.newsList.addAll(newNews);
    }

    /**
     * 获取信息动态列表
     *
     * @return 信息动态列表
     */
    public ArrayList<NewsInfo> getNews() {
        // Returns the adapter's own list, so changes made to it appear after the next notify.
        return this.newsList;
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {

        SimpleDraweeView image;
        TextView titleText;
        TextView dateText;
        TextView detailText;

        public NewsViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.sdv_news_image);
            titleText = itemView.findViewById(R.id.text_news_title);
            dateText = itemView.findViewById(R.id.text_news_date);
            detailText = itemView.findViewById(R.id.text_news_detail);
        }
    }

}
