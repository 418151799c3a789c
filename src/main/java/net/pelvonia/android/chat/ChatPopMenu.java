/*
 * Pops up a menu for one chat list entry passed in under "popMenuEntity", shows its name, and
 * reports the chosen action back to the calling activity. Each option writes a number under
 * "menuIndex" into one shared result intent that also carries the same entity back, sets RESULT_OK
 * and finishes. Options that do not apply to the entry are hidden. A touch that reaches the
 * activity itself cancels the menu.
 */
package net.pelvonia.android.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.domain.ChatListItem;

public class ChatPopMenu extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_pop_menu);

        Intent intent=getIntent();
        // The extra must be present; with no entity the name lookup on the next line fails with a
        // NullPointerException.
        final ChatListItem entity=(ChatListItem)intent.getSerializableExtra("popMenuEntity");
        ((TextView)findViewById(R.id.tv_title)).setText(entity.getName());
        Bundle bundle=new Bundle();
        bundle.putSerializable("popMenuEntity",entity);
        // Built once and shared by all listeners; each click adds its menuIndex and then finishes
        // at once, so only one index is ever set on it.
        final Intent backintent=new Intent();
        backintent.putExtras(bundle);
        LinearLayout viewDetail=(LinearLayout)findViewById(R.id.ll_viewUserDetails);
        // The details row is wired only when the notify id is below the number parsed from the
        // string resource; otherwise it is removed from the layout. A non-numeric resource throws
        // NumberFormatException here.
        if(entity.getNotifyId()<Integer.parseInt(getString(R.string.app_public_message_id))){
            viewDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backintent.putExtra("menuIndex",1);
                    // The caller reads "menuIndex": 1 is details, 2 is delete, 3
                    // is mark all read, 4 is pin or unpin.
                    setResult(RESULT_OK, backintent);
                    finish();
                }
            });
        }else{
            viewDetail.setVisibility(View.GONE);
        }

        LinearLayout setAllRead=(LinearLayout)findViewById(R.id.ll_setAllRead);
        // Mark-all-read appears only when the entry has unread messages; a count of zero or less
        // hides the row.
        if(entity.getMsgNum()>0){
            setAllRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backintent.putExtra("menuIndex",3);
                    setResult(RESULT_OK, backintent);
                    finish();
                }
            });
        }else{
            setAllRead.setVisibility(View.GONE);
        }

        LinearLayout delConversation=(LinearLayout)findViewById(R.id.ll_delConversation);
        // Delete is always offered, whatever the entry's state.
        delConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backintent.putExtra("menuIndex",2);
                setResult(RESULT_OK, backintent);
                finish();
            }
        });

        LinearLayout topConversation=(LinearLayout)findViewById(R.id.ll_topConversation);
        TextView tv_topC=(TextView)findViewById(R.id.tv_topC);
        // The label reflects the entry's current pinned state, but both cases return the same
        // index 4, so the caller must toggle.
        if(entity.getIsTop()){
            tv_topC.setText("取消置顶");
        }else{
            tv_topC.setText("置顶此聊天");
        }
        topConversation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backintent.putExtra("menuIndex",4);
                setResult(RESULT_OK, backintent);
                finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only receives touches no view consumed, such as taps outside the
        // menu rows; this result carries no intent, so there is no menuIndex.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
}
