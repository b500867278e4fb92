/*
 * Reads the "article_type" string from the fragment arguments once the parent list fragment has
 * created its view, and returns it from getArticleType, which gives null before that point.
 */
package com.selverel.lakme.makeuppro.ralnedex;

import android.os.Bundle;
import android.view.View;

import com.ralnedex.lakmemup1.article.ArticleListFragment;

public class ArticleFragment extends ArticleListFragment
{
    private String articleType2;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        articleType2 = args.getString("article_type");
    }

    public String getArticleType()
    {
        return articleType2;
    }

}
