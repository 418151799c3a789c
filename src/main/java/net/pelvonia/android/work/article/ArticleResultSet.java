/*
 * Carries the outcome of an article request: a result code, counts, and any returned article,
 * comments, attachments or list.
 */
package net.pelvonia.android.work.article;

import java.util.List;

class ArticleResultSet {
	int resultCode;
	int commentCount;
	int allCount;
	int unreadCount;
	
	ArticleModel articleDetail;
	List<ArticleComment> commentList;
	List<ArticleAttachItem> attachList;
	List<ArticleModel> articleList;

	public ArticleResultSet() {
		resultCode = -1;
	}
}
