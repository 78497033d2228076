/*
 * Holds one post's content, link, title, guid, thumbnail URL and date.
 */
package com.miralio.lntrafik.views;

public class PostData {

	public String postContent;
	public String postLink;
	public String postTitle;
	public String postGuid;
	public String postThumbUrl;
	public String postDate;
}
