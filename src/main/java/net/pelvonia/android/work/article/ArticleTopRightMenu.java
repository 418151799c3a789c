/*
 * Builds the drop-down action menu shown from a screen's top-right button and wires its entries to
 * the hosting activity. The constructor inflates one shared layout that holds every entry. Then,
 * for each MenuKind, it attaches handlers to the entries that kind uses and hides the rest. Each
 * handler casts the Activity it was given to that kind's screen type, calls one of its methods,
 * and closes the menu. setTitleButtons is the entry point: it binds the back button to finish()
 * and makes each tap on the right button build a fresh menu anchored under that button, so the
 * menu reflects the screen's state at tap time.
 */
package net.pelvonia.android.work.article;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.utilities.ConfigHelper;
import net.pelvonia.android.utilities.ToolHelper;
import net.pelvonia.android.work.announce.AnnounceDetails;
import net.pelvonia.android.work.announce.AnnounceMainPager;

public class ArticleTopRightMenu extends PopupWindow{
	/**
	 * The Activity must be the type each MenuKind branch casts to. For list kinds that is
	 * ArticleMainSnotPager or ArticleMainActivity, depending on getIsYnUFEOA; for DETAIL_DWYW and
	 * DETAIL_XXZL it is ArticleDetailActivity; for DETAIL_ANNOUNCE it is AnnounceDetails. Some
	 * casts run during construction, so a mismatch throws ClassCastException before the menu
	 * shows; others run only when an entry is tapped.
	 */
	public ArticleTopRightMenu(final Activity context, MenuKind menuKind){
		super(context);
		LayoutInflater inflater = (LayoutInflater)context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
		// Inflated with no parent, so the root's layout attributes are not applied; the popup's
		// own setWidth and setHeight below decide its size.
		final View mMenuView = inflater.inflate(R.layout.popmenu_news, null);
        setContentView(mMenuView);
        // When getNotesIsFDA is set, the tv_study label gets a fixed replacement text; the
        // DETAIL_DWYW confirm dialog switches its message on the same flag, so the two stay
        // consistent.
        if(ConfigHelper.getNotesIsFDA(context)){
        	TextView textView = (TextView)mMenuView.findViewById(R.id.tv_study);
        	textView.setText("转为主题教育");
        }
      
        // Width is half of what ToolHelper.getFormWidth reports, plus 50: a reported width of 720
        // gives 720/2 + 50 = 410. Integer division drops the half for odd widths, so 721 also
        // gives 410.
        setWidth(ToolHelper.getFormWidth(context)/2 + 50);    
        setHeight(LayoutParams.WRAP_CONTENT);
        
        setFocusable(true);
        setAnimationStyle(R.style.AnimTopMenu);
        // Alpha is 0, so nothing but the inflated layout is drawn; having a background set is what
        // lets the focusable popup close on outside touches.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        setBackgroundDrawable(dw);
        
        // Touching above the menu body closes the popup
        mMenuView.setOnTouchListener(new OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
	            int height = mMenuView.findViewById(R.id.ll_menu1_popmenu).getTop();
	            int y=(int) event.getY();
	            if(event.getAction()==MotionEvent.ACTION_UP){
	                if(y<height){
	                    dismiss();
	                }                 
	            }				
	            return true;
        	}
        });

        // All six entries exist in the inflated layout. A branch below that neither wires nor
        // hides one leaves it visible with no click handler.
        LinearLayout sendMessageBtn = (LinearLayout) mMenuView.findViewById(R.id.btnSendPublicMessage);
        LinearLayout changeBtn = (LinearLayout) mMenuView.findViewById(R.id.btn_change);
        LinearLayout myFavorateBtn = (LinearLayout) mMenuView.findViewById(R.id.btn_myfavorate);
        LinearLayout favorateBtn = (LinearLayout) mMenuView.findViewById(R.id.btn_favorate);
        LinearLayout removeFavorateBtn = (LinearLayout)mMenuView.findViewById(R.id.btn_removeFromFavorate);
        LinearLayout allNewsBtn = (LinearLayout)mMenuView.findViewById(R.id.btn_allNews);
       
        // On these list screens, sendMessageBtn marks everything read. Exactly one of
        // myFavorateBtn and allNewsBtn is shown, switching between the favorites view and the full
        // list.
        if (menuKind == MenuKind.LIST_HYXW || menuKind == MenuKind.LIST_XXZL){ 
            sendMessageBtn.setOnTouchListener(ToolHelper.TouchDark);	
            // Under getIsYnUFEOA the host is an ArticleMainSnotPager, read through
            // getShowAllArticles(); otherwise it is an ArticleMainActivity, read through its
            // showAllArticles field. Both sub-branches produce the same entry layout.
            if(ConfigHelper.getIsYnUFEOA(context)){
                sendMessageBtn.setOnClickListener(new OnClickListener(){
                    public void onClick(View arg0) {
                        ArticleMainSnotPager pager = (ArticleMainSnotPager)context;
                        pager.setAllReaded();
                        ArticleTopRightMenu.this.dismiss();
                    }
                });
                ArticleMainSnotPager pager = (ArticleMainSnotPager)context;
                // While the full list is shown, the menu offers favorites and hides all-news; the
                // else branch does the reverse. The choice is fixed at construction, which is why
                // setTitleButtons builds a new menu on each tap.
                if(pager.getShowAllArticles()){
                    myFavorateBtn.setOnTouchListener(ToolHelper.TouchDark);
                    myFavorateBtn.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ArticleMainSnotPager pager = (ArticleMainSnotPager)context;
                            pager.showMyFavorites();
                            ArticleTopRightMenu.this.dismiss();
                        }
                    });
                    allNewsBtn.setVisibility(View.GONE);
                }else{
                    allNewsBtn.setOnTouchListener(ToolHelper.TouchDark);
                    allNewsBtn.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ArticleMainSnotPager pager = (ArticleMainSnotPager)context;
                            pager.showAllNews();
                            ArticleTopRightMenu.this.dismiss();
                        }
                    });
                    myFavorateBtn.setVisibility(View.GONE);
                }
            }
            else{
                sendMessageBtn.setOnClickListener(new OnClickListener(){
                    public void onClick(View arg0) {
                        ArticleMainActivity activity = (ArticleMainActivity)context;
                        activity.setAllReaded();
                        ArticleTopRightMenu.this.dismiss();
                    }
                });
                ArticleMainActivity a = (ArticleMainActivity)context;
                if(a.showAllArticles){
                    myFavorateBtn.setOnTouchListener(ToolHelper.TouchDark);
                    myFavorateBtn.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ArticleMainActivity activity = (ArticleMainActivity)context;
                            activity.showMyFavorites();
                         
                            ArticleTopRightMenu.this.dismiss();
                        }
                    });
                    allNewsBtn.setVisibility(View.GONE);
                }else{
                    allNewsBtn.setOnTouchListener(ToolHelper.TouchDark);
                    allNewsBtn.setOnClickListener(new OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ArticleMainActivity activity = (ArticleMainActivity)context;
                            activity.showAllNews();
                            ArticleTopRightMenu.this.dismiss();
                        }
                    });
                    myFavorateBtn.setVisibility(View.GONE);
                }
            }
            
            // Conversion and per-article favorite actions belong to detail screens, so they are
            // hidden on these lists.
            changeBtn.setVisibility(View.GONE);
            favorateBtn.setVisibility(View.GONE);
            removeFavorateBtn.setVisibility(View.GONE);
        }
        else if (menuKind == MenuKind.LIST_DWYW){	
            sendMessageBtn.setOnTouchListener(ToolHelper.TouchDark);	
            sendMessageBtn.setOnClickListener(new OnClickListener(){
                public void onClick(View arg0) {
                    ArticleMainActivity activity = (ArticleMainActivity)context;
                    activity.setAllReaded();
                    ArticleTopRightMenu.this.dismiss();
                }
            });
            changeBtn.setVisibility(View.GONE);
            myFavorateBtn.setVisibility(View.GONE);
            favorateBtn.setVisibility(View.GONE);
            removeFavorateBtn.setVisibility(View.GONE);
            allNewsBtn.setVisibility(View.GONE);
        }
        else if (menuKind == MenuKind.DETAIL_DWYW){	        
            changeBtn.setOnTouchListener(ToolHelper.TouchDark);
            changeBtn.setOnClickListener(new OnClickListener(){
                public void onClick(View arg0) {
                    // The menu is dismissed before the dialog is built, so the dialog sits over
                    // the activity, not over the popup.
                    ArticleTopRightMenu.this.dismiss();
                    
                    // This is the default message; it is replaced when getNotesIsFDA is set,
                    // matching the tv_study label swap at the top.
                    String message = "确定将行业新闻转为学习资料？";
                    if(ConfigHelper.getNotesIsFDA(context)){
                    	message = "确定将行业新闻转为主题教育？";
                    }
                    // The Builder gets the Activity and theme argument 4. Conversion runs only
                    // from the positive button; the negative button just closes the dialog.
                    new AlertDialog.Builder(context,4)
                        .setTitle("提示")
                        .setMessage(message)
                        .setPositiveButton("确定",new DialogInterface.OnClickListener() {  	
                            @Override  
                            public void onClick(DialogInterface dialog,int which) { 
                                dialog.dismiss();  
                                // The cast happens on confirm, so for this kind the host must be
                                // an ArticleDetailActivity.
                                ArticleDetailActivity a = (ArticleDetailActivity)context;
                                a.convertToLearningMaterials();
                            }  
                        })  
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {  
                            @Override  
                            public void onClick(DialogInterface dialog, int which) {  
                                dialog.dismiss();  
                            }  
                        })  
                        .show();  
                }
            });
            
            // Favorite state is read once, here. With an article set and isAddToFavorites true,
            // only the remove entry shows; otherwise, including a null article, only the add entry
            // shows.
            ArticleDetailActivity articleDetailActivity = (ArticleDetailActivity)context;
            if(articleDetailActivity.article != null && articleDetailActivity.article.isAddToFavorites == true){
                favorateBtn.setVisibility(View.GONE);
                removeFavorateBtn.setOnTouchListener(ToolHelper.TouchDark);
                removeFavorateBtn.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ArticleDetailActivity articleDetailActivity = (ArticleDetailActivity)context;
                        articleDetailActivity.removeFromMyFavority();
                        ArticleTopRightMenu.this.dismiss();
                    }
                });
            }else{
                favorateBtn.setOnTouchListener(ToolHelper.TouchDark);
                favorateBtn.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ArticleDetailActivity articleDetailActivity = (ArticleDetailActivity)context;
                        articleDetailActivity.add2MyFavorite();
                        ArticleTopRightMenu.this.dismiss();
                    }
                });
                removeFavorateBtn.setVisibility(View.GONE);
            }
            
            sendMessageBtn.setVisibility(View.GONE);
            myFavorateBtn.setVisibility(View.GONE);
            allNewsBtn.setVisibility(View.GONE);
                        
        }
        else if (menuKind == MenuKind.DETAIL_XXZL){	
            // Same add/remove split as DETAIL_DWYW, without the convert entry.
            ArticleDetailActivity articleDetailActivity = (ArticleDetailActivity)context;
            if(articleDetailActivity.article != null && articleDetailActivity.article.isAddToFavorites == true){
                favorateBtn.setVisibility(View.GONE);
                removeFavorateBtn.setOnTouchListener(ToolHelper.TouchDark);
                removeFavorateBtn.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ArticleDetailActivity articleDetailActivity = (ArticleDetailActivity)context;
                        articleDetailActivity.removeFromMyFavority();
                        ArticleTopRightMenu.this.dismiss();
                    }
                });
            }else{
                favorateBtn.setOnTouchListener(ToolHelper.TouchDark);
                favorateBtn.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        ArticleDetailActivity articleDetailActivity = (ArticleDetailActivity)context;
                        articleDetailActivity.add2MyFavorite();
                        ArticleTopRightMenu.this.dismiss();
                    }
                });
                removeFavorateBtn.setVisibility(View.GONE);
            }
            sendMessageBtn.setVisibility(View.GONE);
            changeBtn.setVisibility(View.GONE);
            myFavorateBtn.setVisibility(View.GONE);
            allNewsBtn.setVisibility(View.GONE);
        }
        else if (menuKind == MenuKind.LIST_ANNOUNCE){
            // Only under getIsYnUFEOA does this kind wire mark-all-read to an AnnounceMainPager
            // host and hide the other five entries.
            if(ConfigHelper.getIsYnUFEOA(context) == true){
                sendMessageBtn.setOnTouchListener(ToolHelper.TouchDark);
                if(ConfigHelper.getIsYnUFEOA(context)){
                    sendMessageBtn.setOnClickListener(new OnClickListener(){
                        public void onClick(View arg0) {
                            AnnounceMainPager activity = (AnnounceMainPager)context;
                            activity.setAllReaded();
                            ArticleTopRightMenu.this.dismiss();
                        }
                    });
                }
                changeBtn.setVisibility(View.GONE);
                myFavorateBtn.setVisibility(View.GONE);
                favorateBtn.setVisibility(View.GONE);
                removeFavorateBtn.setVisibility(View.GONE);
                allNewsBtn.setVisibility(View.GONE);
            }
        }else if(menuKind == MenuKind.DETAIL_ANNOUNCE){
           // The host must be AnnounceDetails. Its announce field drives the same add/remove
           // choice as the article detail kinds, and a null announce shows add.
           AnnounceDetails announceDetails = (AnnounceDetails)context;
           if(announceDetails.announce != null && announceDetails.announce.isAddToFavorites == true){
               favorateBtn.setVisibility(View.GONE);
               removeFavorateBtn.setOnTouchListener(ToolHelper.TouchDark);
               removeFavorateBtn.setOnClickListener(new OnClickListener(){
                   @Override
                   public void onClick(View v) {
                       AnnounceDetails announceDetails= (AnnounceDetails)context;
                       announceDetails.removeFromMyFavority();
                       ArticleTopRightMenu.this.dismiss();
                   }
               });
           }else{
               favorateBtn.setOnTouchListener(ToolHelper.TouchDark);
               favorateBtn.setOnClickListener(new OnClickListener(){
                   @Override
                   public void onClick(View v) {
                       AnnounceDetails announceDetails = (AnnounceDetails)context;
                       announceDetails.add2MyFavorite();
                       ArticleTopRightMenu.this.dismiss();
                   }
               });
               removeFavorateBtn.setVisibility(View.GONE);
           }
           
           sendMessageBtn.setVisibility(View.GONE);
           changeBtn.setVisibility(View.GONE);
           myFavorateBtn.setVisibility(View.GONE);
           allNewsBtn.setVisibility(View.GONE);
        }

        // The video entry is wired for every MenuKind, after the branches: it closes the menu and
        // finishes the host activity.
        LinearLayout videoBtn = (LinearLayout) mMenuView.findViewById(R.id.btnVideo);
        videoBtn.setOnTouchListener(ToolHelper.TouchDark);
        videoBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
				ArticleTopRightMenu.this.dismiss();
				context.finish();
			}
		});

	}

	/**
	 * 界面的返回按钮关闭界面，右上角按钮打开这个菜单
	 */
	public static void setTitleButtons(final Activity context, final MenuKind menuKind) {
		// Both views must exist in the activity's layout under these ids; otherwise findViewById
		// returns null and the calls below throw.
		View btnBack = context.findViewById(R.id.btn_back);
		btnBack.setOnTouchListener(ToolHelper.TouchDark);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				context.finish();
			}
		});
		final View btnRight = context.findViewById(R.id.right_btn);
		btnRight.setOnTouchListener(ToolHelper.TouchDark);
		btnRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A new menu per tap, so its entries reflect the current list and favorite state;
				// showAsDropDown places it just below the button.
				new ArticleTopRightMenu(context, menuKind).showAsDropDown(btnRight);
			}
		});
	}
}
