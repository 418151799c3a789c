/*
 * Shows an option list for one chat message and reports the chosen option back to the calling
 * activity as a result. onCreate reads the ChatMsgEntity passed under "popMenuEntity" and sets the
 * title. It then hides or wires the copy, resend, save and delete rows according to the message's
 * content type and whether its local file exists. Each wired row sets RESULT_OK with a result
 * intent that carries the same entity plus an int "menuIndex": 1 copy, 2 resend, 3 delete, 4 save.
 * Touches that reach the activity itself end it with RESULT_CANCELED and no data.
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

import java.io.File;

import net.pelvonia.android.domain.CurrentChatToUser;

public class ChatItemPopMenu extends Activity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_content_pop_menu);

        Intent intent =getIntent();
        // The caller must put the entity under this key, because everything below dereferences it.
        final ChatMsgEntity popMenuEntity = (ChatMsgEntity) intent.getSerializableExtra("popMenuEntity");
        TextView titleTextView =(TextView)findViewById(R.id.tv_title);
        // The title depends on the shared CurrentChatToUser notify id. Below the integer parsed
        // from the app_public_message_id string resource, the sender name stored in the message is
        // shown; otherwise CurrentChatToUser's real name is shown.
        if(CurrentChatToUser.getNotifyId()<Integer.parseInt(getString(R.string.app_public_message_id))){
            titleTextView.setText(popMenuEntity.getName());
        }else{
            titleTextView.setText(CurrentChatToUser.getUserRealName());
        }
        // One bundle and one result intent are built up front and captured by every listener, so
        // each choice returns the entity. A listener only adds "menuIndex" before setResult and
        // finish.
        final Bundle bundle = new Bundle();
        bundle.putSerializable("popMenuEntity", popMenuEntity);
        final Intent resultIntent=new Intent();
        resultIntent.putExtras(bundle);
        TextView dvCopy =(TextView)findViewById(R.id.dv_copy);
        TextView dvResend= (TextView)findViewById(R.id.dv_resend);
        TextView dvSave =(TextView)findViewById(R.id.dv_save);
        LinearLayout opCopy = (LinearLayout) findViewById(R.id.ll_copy);
        LinearLayout opResend = (LinearLayout) findViewById(R.id.ll_resend);

        LinearLayout opSave = (LinearLayout) findViewById(R.id.ll_save);

        // Copy is offered only for text. For every other type, both the copy row and its dv view
        // are hidden.
        if ( popMenuEntity.getMsgContentType()!= ChatMsgEntity.IMsgContentType.IMCT_TEXT) {
            dvCopy.setVisibility(View.GONE);
            opCopy.setVisibility(View.GONE);

            // IMCT_COMMAND, the only other value getMsgContentType can return, matches no case, so
            // its resend and save rows stay visible with no listener attached.
            switch ( popMenuEntity.getMsgContentType()) {
                case ChatMsgEntity.IMsgContentType.IMCT_IMG:
                    // An image whose local path contains "emotion/" never offers resend, whether
                    // or not the file exists; save is decided separately below.
                    if ( popMenuEntity.getLocalImgFile().contains("emotion/")) {
                        dvResend.setVisibility(View.GONE);
                        opResend.setVisibility(View.GONE);
                    }
                    else if (new File(popMenuEntity.getLocalImgFile()).exists()) {
                        opResend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resultIntent.putExtra("menuIndex", 2);
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            }
                        });
                    } else {
                        dvResend.setVisibility(View.GONE);
                        opResend.setVisibility(View.GONE);
                    }
                    // Save has its own existence check, so an existing "emotion/" image can still
                    // be saved while its resend row stays hidden.
                    if (new File(popMenuEntity.getLocalImgFile()).exists()) {
                        opSave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resultIntent.putExtra("menuIndex", 4);
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            }
                        });
                    } else {
                        opSave.setVisibility(View.GONE);
                        dvSave.setVisibility(View.GONE);
                    }
                    break;
                // Audio hides resend and save, which leaves delete as its only option because copy
                // is already hidden.
                case ChatMsgEntity.IMsgContentType.IMCT_AUDIO:
                    dvResend.setVisibility(View.GONE);
                    opResend.setVisibility(View.GONE);
                    opSave.setVisibility(View.GONE);
                    dvSave.setVisibility(View.GONE);
                    break;
                case ChatMsgEntity.IMsgContentType.IMCT_VIDEO:
                    // Video follows the image rules without the "emotion/" path check: resend and
                    // save appear only if the local video file exists.
                    if (new File(popMenuEntity.getLocalVideoFile()).exists()) {
                        opResend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resultIntent.putExtra("menuIndex", 2);
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            }
                        });
                    } else {
                        dvResend.setVisibility(View.GONE);
                        opResend.setVisibility(View.GONE);
                    }
                    if (new File(popMenuEntity.getLocalVideoFile()).exists()) {
                        opSave.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                resultIntent.putExtra("menuIndex", 4);
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            }
                        });
                    } else {
                        opSave.setVisibility(View.GONE);
                        dvSave.setVisibility(View.GONE);
                    }
                    break;
            }

        } else {
            // Text messages never show save, and copy and resend are always wired, so a text menu
            // offers copy, resend and delete.
            opSave.setVisibility(View.GONE);
            dvSave.setVisibility(View.GONE);
            opCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultIntent.putExtra("menuIndex",1);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
            opResend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    resultIntent.putExtra("menuIndex",2);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });
        }

        // Delete is wired for every content type, after the type-specific rows.
        LinearLayout opDelete = (LinearLayout) findViewById(R.id.ll_del);
        opDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultIntent.putExtra("menuIndex",3);
                setResult(RESULT_OK,resultIntent);
                finish();
            }
        });
    }
    /**
     * Activity.onTouchEvent receives only touches that no view consumed, so tapping outside the
     * option rows dismisses the menu with RESULT_CANCELED and no result intent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }
}
