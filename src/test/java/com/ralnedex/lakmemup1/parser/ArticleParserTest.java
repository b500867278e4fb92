/*
 * Feeds ArticleParser hand-written JSON, which org.json accepts with single quotes, and checks the
 * objects it builds. These are summaries from a listing, details of a DIY and a video article, and
 * what comes back for an error reply.
 */
package com.ralnedex.lakmemup1.parser;

import com.ralnedex.lakmemup1.model.ArticleDetails;
import com.ralnedex.lakmemup1.model.ArticleSummary;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ArticleParserTest {
    ArticleParser parser = new ArticleParser();

    @Test
    public void listingGivesSummariesWithTheListingImageAsImage() throws Exception {
        // The second entry has only an id and a name, to show what missing fields become.
        List<ArticleSummary> list = parser.parseArticles(new JSONObject("{'response':{'error':0},'content':["
                + "{'article_id':7,'article_name':'Smoky','article_description':'d','article_banner_image':'b.png','article_listing_image':'l.png'},"
                + "{'article_id':8,'article_name':'Glow'}]}"));
        assertEquals(2, list.size());
        assertEquals(7, list.get(0).getId());
        assertEquals("Smoky", list.get(0).getTitle());
        assertEquals("l.png", list.get(0).getImageUrl());
        assertEquals("b.png", list.get(0).getBanner());
        // For the entry without images, getImagePath gives the empty string rather than null.
        assertEquals("", list.get(1).getImagePath());
    }

    @Test
    public void detailsOfDiyAndVideoArticles() throws Exception {
        // A DIY-style reply: template 3, a JSON null look_id, two decode steps, and a next article
        // whose listing image becomes its image.
        ArticleDetails diy = parser.parseArticleDetails(new JSONObject("{'content':{'article_id':3,'template_type':3,'look_id':null,"
                + "'article_data':{'video_url':'','decode_steps':[{'image_url':'s1.png','description':'one'},{'image_url':'s2.png','description':'two'}]},"
                + "'products':[],'next_article':{'article_id':4,'article_name':'Next','article_listing_image':'n.png'}}}"));
        assertEquals(3, diy.getTemplateType());
        assertNull(diy.getLookId());
        assertEquals("two", diy.getArticleData().getDecodeSteps().get(1).getDescription());
        assertEquals(4, diy.getNextArticleId());
        assertEquals("n.png", diy.getNextArticle().getImageUrl());

        // A video reply has no decode_steps and a null next_article, and the parser gives an empty
        // step list and a null next article.
        ArticleDetails video = parser.parseArticleDetails(new JSONObject("{'content':{'article_id':5,'template_type':2,'look_id':'9',"
                + "'article_data':{'video_url':'https://www.youtube.com/watch?v=abc'},"
                + "'products':[{'product_id':11,'product_name':'Kajal','shade_name':'Black','image_url':'p.png'}],'next_article':null}}"));
        assertEquals("9", video.getLookId());
        assertEquals("https://www.youtube.com/watch?v=abc", video.getArticleData().getVideoUrl());
        assertTrue(video.getArticleData().getDecodeSteps().isEmpty());
        assertEquals(11, video.getProducts().get(0).getProductId());
        assertEquals("Black", video.getProducts().get(0).getShadeName());
        assertNull(video.getNextArticle());
    }

    @Test
    public void errorRepliesGiveNothing() throws Exception {
        // response.error 1 marks a failed reply. For it the listing parser gives an empty list,
        // the details parser null and parseValue 0.
        JSONObject error = new JSONObject("{'response':{'error':1,'status-code':401}}");
        assertTrue(parser.parseArticles(error).isEmpty());
        assertNull(parser.parseArticleDetails(error));
        assertEquals(0, parser.parseValue(error));
        // A config reply gives its content.value, here 25.
        assertEquals(25, parser.parseValue(new JSONObject("{'content':{'key':'cache_limit','value':25}}")));
    }
}
