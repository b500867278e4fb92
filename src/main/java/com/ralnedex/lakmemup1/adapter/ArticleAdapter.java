/*
 * Binds a list of article summaries to rows of a list view, each showing an image, title and
 * description. Row views are inflated once and reused, with their child views kept in a ViewHolder
 * stored as the view's tag. The image comes from one of three paths: loaded over the network by
 * Picasso while a cache copy is requested, read back from that cache when offline, or replaced by
 * the placeholder when the article has no image path. Each path ends by hiding the row's progress
 * bar.
 */
package com.ralnedex.lakmemup1.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.ralnedex.lakmemup1.R;
import com.ralnedex.lakmemup1.model.ArticleSummary;
import com.ralnedex.lakmemup1.d.AppHelper;
import com.ralnedex.lakmemup1.d.FontManager;

import java.util.List;

public class ArticleAdapter extends BaseAdapter {
    Context context;
    /**
     * Kept as passed in, so the count and rows follow the caller's list; it must not be null,
     * since getCount dereferences it.
     */
    List<ArticleSummary> articles;
    public ArticleAdapter(Context context, List<ArticleSummary>articles){
        this.context = context;
        this.articles  = articles;
    }
    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int i) {
        return articles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Row ids are the article ids, not positions.
        return articles.get(i).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if ( view == null ){
            holder = new ViewHolder();
        // Inflated without a parent, so the root layout params in the row XML are not applied.
        view = LayoutInflater.from(context).inflate(R.layout.dvm_article_row,null);
            holder.imageView = (ImageView)view.findViewById(R.id.article_image_view);
            holder.titleView = (TextView)view.findViewById(R.id.article_title_textview);
            holder.descriptionView = (TextView)view.findViewById(R.id.article_description_textview);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
            view.setTag(holder);
        }

        // Read back from the tag for both fresh and recycled views, so holder always matches this
        // row's view.
        holder = (ViewHolder)view.getTag();
        Log.d("Adapter ", "image url " + articles.get(position).getImagePath());
        // An empty image path skips all loading and shows the placeholder with the progress bar
        // hidden.
        if ( !articles.get(position).getImagePath().isEmpty() ){
                 // Network state is checked for each row, so rows bound after connectivity changes
                 // take the other path.
                 if (  AppHelper.getInstance().isNetworkAvailable(context) ){
                     // the load finishes later, when the shared holder field may point to another row
                     final ViewHolder rowHolder = holder;

                     Picasso.with(context).load(articles.get(position).getImageUrl())
                             .placeholder(context.getResources().getDrawable(R.drawable.dvm_placeholder))
                             .into(holder.imageView,new com.squareup.picasso.Callback(){

                         @Override
                         public void onSuccess() {
                             if (rowHolder.progressBar.getVisibility() == View.VISIBLE) {
                                 rowHolder.progressBar.setVisibility(View.GONE);
                             }

                         }

                         @Override
                         public void onError() {
                             if ( rowHolder.progressBar.getVisibility() == View.VISIBLE )
                                 rowHolder.progressBar.setVisibility(View.GONE);
                         }
                     });
                     // Requests a cached copy under the same image URL that the offline path reads
                     // back.
                     AppHelper.getInstance().downloadToCache(context, articles.get(position).getImageUrl());
                 }
                else {
                     Log.d("ArticleAdapter", "Offline image url " + articles.get(position).getImageUrl());
                     // A recycled view may still have a pending network load from an earlier row;
                     // cancelling it keeps that load from overwriting the bitmap set here.
                     Picasso.with(context).cancelRequest(holder.imageView);
                     final Bitmap saved = AppHelper.getInstance().loadCachedBitmap(context, articles.get(position).getImageUrl());
                     if (saved != null) {
                         holder.imageView.setImageBitmap(saved);
                         if (holder.progressBar.getVisibility() == View.VISIBLE)
                             holder.progressBar.setVisibility(View.GONE);

                     } else {
                         // Shown for every row bound offline without a cached image, so scrolling
                         // can repeat it.
                         Toast.makeText(context, "No image available offline", Toast.LENGTH_SHORT).show();
                         holder.imageView.setImageResource(R.drawable.dvm_placeholder);
                         if (holder.progressBar.getVisibility() == View.VISIBLE)
                             holder.progressBar.setVisibility(View.GONE);
                     }
                 }
        } else {
            Picasso.with(context).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.dvm_placeholder);
            holder.progressBar.setVisibility(View.GONE);
        }
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ){
            holder.titleView.setLetterSpacing(0.2f);
        }

        holder.titleView.setText(articles.get(position).getTitle());
        holder.descriptionView.setText(articles.get(position).getDescription());
        holder.titleView.setTypeface(FontManager.getInstance(context).getBookFont());
        holder.descriptionView.setTypeface(FontManager.getInstance(context).getBookFont());
        return view;
    }
    public static class ViewHolder {
        ImageView imageView;
        TextView titleView, descriptionView;
        ProgressBar progressBar;
    }
    /**
     * One holder reference shared by all getView calls and overwritten on each bind.
     */
    ViewHolder holder = null;

}
