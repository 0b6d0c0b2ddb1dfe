/*
 * Holds one news item as received: a numeric id plus date text, title, comment, link title and
 * link URL, all stored as strings. The id has a setter but no getter in this class, so it cannot
 * be read back through it.
 */
package jp.co.dratenix.uclinic.data;

/**
 * お知らせ情報
 */
public class NewsData {
	private int newsid;
	private String newsDate;
	private String title;
	private String linkTitle;
	private String linkUrl;
	private String comment;

	public void setNewsid(int newsid) { this.newsid = newsid; }
	public String getNewsDate() { return newsDate; }
	public void setNewsDate(String newsDate) { this.newsDate = newsDate; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getLinkTitle() { return linkTitle; }
	public void setLinkTitle(String linkTitle) { this.linkTitle = linkTitle; }
	public String getLinkUrl() { return linkUrl; }
	public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }
	public String getComment() { return comment; }
	public void setComment(String comment) { this.comment = comment; }
}
