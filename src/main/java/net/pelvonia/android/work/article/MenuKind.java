package net.pelvonia.android.work.article;

/**
 * Selects which entries ArticleTopRightMenu wires and shows for a screen.
 */
public enum MenuKind {	
	LIST_ANNOUNCE,//公告通知列表界面
	LIST_HYXW,//行业新闻列表界面
	LIST_DWYW,//单位要闻界面
	LIST_XXZL,//学习资料
	
	DETAIL_ANNOUNCE,//公告通知内容界面
	DETAIL_DWYW,//新闻和通知界面--行业新闻/单位要闻
	DETAIL_XXZL //学习资料内容界面
	
};
