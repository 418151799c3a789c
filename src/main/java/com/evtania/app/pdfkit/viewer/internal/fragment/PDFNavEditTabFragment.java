/*
 * Drives the edit tab of the PDF editor's navigation bar: buttons for thumbnails, outline,
 * full-text search, content (text) selection mode, and markup or copy actions on a selection. The
 * buttons don't change the document themselves; they broadcast internal events, and the fragment
 * enables or disables buttons in reaction to mode events that arrive through
 * handleInternalMessage. The content-select button's tag holds a ViewMode that decides whether a
 * click enters or leaves content mode. After the view is built, the fragment sends a
 * CONTENT_MODE_REQUEST, and the CONTENT_MODE_RESPONSE sets the buttons to match the viewer's
 * actual mode.
 */
package com.evtania.app.pdfkit.viewer.internal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.View;

import com.evtania.app.R;
import com.evtania.app.pdfkit.viewer.PDFEditorMainActivity;
import com.evtania.app.pdfkit.viewer.internal.event.PDFDocumentMarkSelectionEvent;
import com.evtania.app.pdfkit.viewer.internal.event.PDFSDKInternalEvent;
import com.evtania.app.pdfkit.viewer.internal.event.mode.PDFViewContentModeEvent;
import com.evtania.app.pdfkit.viewer.internal.event.mode.PDFViewContentModeRequest;
import com.evtania.app.pdfkit.viewer.internal.event.mode.PDFViewContentModeResponse;
import com.evtania.app.pdfkit.viewer.internal.event.mode.PDFViewFreeDrawModeEvent;
import com.evtania.app.pdfkit.viewer.internal.event.mode.PDFViewReadModeEvent;
import com.evtania.app.pdfkit.viewer.internal.event.mode.PDFViewReadOnlyModeEvent;
import com.evtania.app.pdfkit.viewer.internal.event.mode.PDFViewStampModeEvent;
import com.evtania.app.pdfkit.viewer.internal.event.outline.PDFPageOutlineResponseEvent;
import com.evtania.app.pdfkit.viewer.internal.event.outline.PDFPageOutlineViewEvent;
import com.evtania.app.pdfkit.viewer.internal.event.thumbnails.PDFPageThumbnailsViewEvent;
import com.evtania.app.pdfkit.viewer.internal.fragment.button.PDFNavTabButton;
import com.evtania.app.pdfkit.viewer.internal.views.ViewUtils;
import com.evtania.app.pdfkit.viewer.internal.views.search.PDFContentSearchActivity;
import com.evtania.app.utils.UIHelper;
import com.evtania.app.vm.PDFDocumentCopySelectionEvent;
import com.evtania.app.vm.SelectionMarkup;
import com.evtania.app.vm.ViewMode;

public class PDFNavEditTabFragment extends PlaceholderFragment {

    /**
     * The buttons are assigned in onViewCreated and stay null before it; onDetach hands all eight
     * to UIHelper.destroyNavButtons.
     */
    private PDFNavTabButton mPageThumbnails;
    private PDFNavTabButton mPageOutlines;
    private PDFNavTabButton mContentSearch;
    private PDFNavTabButton mContentSelect;
    private PDFNavTabButton mHighlight, mStrikethrough, mUnderlined, mCopy;

    @LayoutRes
    @Override
    protected int layout() {
        return R.layout.rhmo_pdf_editor_nav_tab_edit;
    }

    @Override
    public void onDetach() {
        UIHelper.destroyNavButtons(
                mContentSelect, mHighlight, mStrikethrough, mUnderlined, mCopy, mContentSearch, mPageThumbnails, mPageOutlines
        );
        super.onDetach();
    }

    @Override
    protected void handleInternalMessage(PDFSDKInternalEvent propertyName, Parcelable newValue) {
        // Only these six events are handled and any other is ignored. Each cast needs the sender
        // to pair the event name with its matching Parcelable type; a mismatch throws
        // ClassCastException.
        switch (propertyName) {
            case CONTENT_MODE_RESPONSE:
                onPDFViewContentModeResponse((PDFViewContentModeResponse) newValue);
                break;
            case SET_READ_MODE:
                onPDFViewReadModeEvent((PDFViewReadModeEvent) newValue);
                break;
            case SET_READ_ONLY_MODE:
                onPDFViewReadOnlyModeEvent((PDFViewReadOnlyModeEvent) newValue);
                break;
            case SET_CONTENT_MODE:
                onPDFViewContentMode((PDFViewContentModeEvent) newValue);
                break;
            case SET_FREE_DRAW_MODE:
                onPDFViewFreeDrawModeEvent((PDFViewFreeDrawModeEvent) newValue);
                break;
            case PDF_OUTLINE_RESPONSE:
                onPDFPageOutlineResponseEvent((PDFPageOutlineResponseEvent) newValue);
                break;
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPageThumbnails = view.findViewById(R.id.page_thumbnails);
        mPageOutlines = view.findViewById(R.id.page_outline);
        mContentSelect = view.findViewById(R.id.content_select);
        mContentSearch = view.findViewById(R.id.content_search);
        mHighlight = view.findViewById(R.id.format_highlight);
        mStrikethrough = view.findViewById(R.id.format_strikethrough);
        mUnderlined = view.findViewById(R.id.format_underlined);
        mCopy = view.findViewById(R.id.content_copy);
        mHighlight.setText(R.string.rhmo_highlight);
        mHighlight.setIcon(R.drawable.ic_rhmo_highlight);
        mUnderlined.setText(R.string.rhmo_underline);
        mUnderlined.setIcon(R.drawable.ic_rhmo_squiggly);
        mStrikethrough.setText(R.string.rhmo_markup);
        mStrikethrough.setIcon(R.drawable.ic_rhmo_strikeout);
        mCopy.setText(R.string.rhmo_copy);
        mCopy.setIcon(R.drawable.ic_content_copy_black_24dp);
        mPageThumbnails.setText(R.string.rhmo_thumbnails);
        mPageThumbnails.setIcon(R.drawable.ic_view_carousel_black_24dp);
        mPageOutlines.setText(R.string.rhmo_outline);
        mPageOutlines.setIcon(R.drawable.ic_library_books_black_24dp);
        mContentSearch.setText(R.string.rhmo_fulltext_search);
        mContentSearch.setIcon(R.drawable.ic_search_black_18dp);

        // The three markup buttons share one event name and differ only in the SelectionMarkup
        // they carry. Copy uses its own event, with this class's name as the source.
        setupNavTabButtonEvent(
                mHighlight,
                PDFSDKInternalEvent.ANNOTATION_SELECTION_MARK,
                new PDFDocumentMarkSelectionEvent(SelectionMarkup.HIGHLIGHT)
        );
        setupNavTabButtonEvent(
                mStrikethrough,
                PDFSDKInternalEvent.ANNOTATION_SELECTION_MARK,
                new PDFDocumentMarkSelectionEvent(SelectionMarkup.STRIKE_THROUGH)
        );
        setupNavTabButtonEvent(
                mUnderlined,
                PDFSDKInternalEvent.ANNOTATION_SELECTION_MARK,
                new PDFDocumentMarkSelectionEvent(SelectionMarkup.UNDERLINE)
        );
        setupNavTabButtonEvent(
                mCopy,
                PDFSDKInternalEvent.ANNOTATION_SELECTION_COPY,
                new PDFDocumentCopySelectionEvent(PDFNavEditTabFragment.this.getClass().getName())
        );
        // The selection buttons start disabled until content mode is entered. The outline button
        // stays disabled until an outline response reports that the document has one.
        ViewUtils.disableNavTabButtons(
                mHighlight, mStrikethrough, mUnderlined, mCopy, // Selection
                mPageOutlines
        );
        mPageThumbnails.setActionListener(new PDFNavTabButton.ActionListenerAdapter() {
            @Override
            public void onButtonClicked(PDFNavTabButton button) {
                broadcastEvent(
                        PDFSDKInternalEvent.PAGE_THUMBNAILS_VISIBLE_CHANGED,
                        new PDFPageThumbnailsViewEvent(PDFPageThumbnailsViewEvent.Type.TOGGLE)
                );
            }
        });
        mPageOutlines.setActionListener(new PDFNavTabButton.ActionListenerAdapter() {
            @Override
            public void onButtonClicked(PDFNavTabButton button) {
                broadcastEvent(
                        PDFSDKInternalEvent.PDF_OUTLINE,
                        new PDFPageOutlineViewEvent()
                );
            }
        });
        // The tag starts as READ, so the first click enters content mode; a null tag also enters
        // it.
        mContentSelect.setTag(ViewMode.READ);
        mContentSelect.setText(R.string.rhmo_content_mode);
        mContentSelect.setIcon(R.drawable.ic_rhmo_freetext);
        mContentSelect.setActionListener(new PDFNavTabButton.ActionListenerAdapter() {
            @Override
            public void onButtonClicked(PDFNavTabButton button) {
                if(button.getTag() == null) {
                    enterContentMode(true);
                    return;
                }
                ViewMode viewMode = (ViewMode) button.getTag();
                // Only CONTENT leaves content mode; READ and FREE_DRAW both enter it.
                switch (viewMode) {
                    case CONTENT:
                        exitContentMode(true);
                        break;
                    default:
                        enterContentMode(true);
                        break;
                }
            }
        });
        mContentSearch.setActionListener(new PDFNavTabButton.ActionListenerAdapter() {
            @Override
            public void onButtonClicked(PDFNavTabButton button) {
                // Before opening the search activity, the viewer is switched to read mode and
                // stamp mode is exited. The document path, settings and session id are then passed
                // as extras, and the casts need the host activity to be a PDFEditorMainActivity.
                broadcastEvent(PDFSDKInternalEvent.SET_READ_MODE, new PDFViewReadModeEvent());
                broadcastEvent(PDFSDKInternalEvent.SET_STAMP_MODE, new PDFViewStampModeEvent(PDFViewStampModeEvent.Type.EXIT));
                Intent intent = new Intent(getActivity(), PDFContentSearchActivity.class); //启动PDFContentSearchActivity活动
                intent.putExtra("FilePath",
                        ((PDFEditorMainActivity) getActivity()).getParams_2().getDocumentLocalAddress());//文档本地地址
                intent.putExtra("settings",
                        ((PDFEditorMainActivity) getActivity()).getSettings());
                intent.putExtra("SessionId",
                        ((PDFEditorMainActivity) getActivity()).getSessionId());
                startActivity(intent);
            }
        });
        // Replaces the default button states set above with ones that match the viewer's current
        // mode, once the response arrives.
        invalidateActionViews();
    }

    @Override
    public void invalidateActionViews() {
        // The request carries this class's name as the requester. The answer comes back as
        // CONTENT_MODE_RESPONSE and is applied by onPDFViewContentModeResponse.
        broadcastEvent(
                PDFSDKInternalEvent.CONTENT_MODE_REQUEST,
                new PDFViewContentModeRequest(PDFNavEditTabFragment.this.getClass().getName())
        );
    }

    public void onPDFViewContentModeResponse(PDFViewContentModeResponse pdfViewContentModeResponse) {
        // Drawing disables both the selection buttons and thumbnails. Viewing disables selection
        // and enables thumbnails. Selecting enables selection and disables thumbnails. Any other
        // mode leaves the buttons unchanged. The tag set here is what the next content-select
        // click reads.
        switch (pdfViewContentModeResponse.getPDFReaderMode()) {
            case Drawing:
                mContentSelect.setTag(ViewMode.FREE_DRAW);
                mContentSelect.setText("文本模式");
                ViewUtils.disableNavTabButtons(
                        mHighlight, mStrikethrough, mUnderlined, mCopy, // Selection
                        mPageThumbnails
                );
                break;
            case Viewing:
                mContentSelect.setTag(ViewMode.READ);
                mContentSelect.setText("文本模式");
                ViewUtils.disableNavTabButtons(
                        mHighlight, mStrikethrough, mUnderlined, mCopy // Selection
                );
                ViewUtils.enableNavTabButtons(mPageThumbnails);
                break;
            case Selecting:
                mContentSelect.setTag(ViewMode.CONTENT);
                mContentSelect.setText("退出文本模式");
                ViewUtils.enableNavTabButtons(
                        mHighlight, mStrikethrough, mUnderlined, mCopy // Selection
                );
                ViewUtils.disableNavTabButton(mPageThumbnails);
                break;
        }
    }

    /**
     * Free draw, read and read-only modes set from elsewhere all reset the buttons through
     * exitContentMode(false). Passing false skips broadcasting SET_READ_MODE; with true, the
     * read-mode handler would send out the very event it is handling.
     */
    public void onPDFViewFreeDrawModeEvent(PDFViewFreeDrawModeEvent pdfViewFreeDrawMode) {
        exitContentMode(false);
    }

    public void onPDFViewReadModeEvent(PDFViewReadModeEvent pdfViewReadMode) {
        exitContentMode(false);
    }

    public void onPDFViewReadOnlyModeEvent(PDFViewReadOnlyModeEvent pdfViewReadOnlyModeEvent) {
        exitContentMode(false);
    }

    /**
     * The outline button's enabled state follows whether the document reported an outline.
     */
    public void onPDFPageOutlineResponseEvent(PDFPageOutlineResponseEvent pdfPageOutlineResponseEvent) {
        if (pdfPageOutlineResponseEvent.hasOutline()) {
            ViewUtils.enableNavTabButton(mPageOutlines);
        } else {
            ViewUtils.disableNavTabButton(mPageOutlines);
        }
    }

    /**
     * A SET_CONTENT_MODE from elsewhere only updates the buttons; false keeps this fragment from
     * broadcasting the same events again.
     */
    public void onPDFViewContentMode(PDFViewContentModeEvent pdfViewContentMode) {
        enterContentMode(false);
    }

    @Override
    public String getTitle() {
        return "视 图";
    }

    /**
     * notify decides whether the viewer is told to switch to read mode, and the button updates
     * happen either way. The tag ends as READ, so the next click enters content mode.
     */
    private void exitContentMode(boolean notify) {
        if (notify) {
            broadcastEvent(PDFSDKInternalEvent.SET_READ_MODE, new PDFViewReadModeEvent());
        }
        ViewUtils.disableNavTabButtons(
                mHighlight, mStrikethrough, mUnderlined, mCopy // Selection
        );
        ViewUtils.enableNavTabButtons(mPageThumbnails);
        mContentSelect.setTag(ViewMode.READ);
        mContentSelect.setText("文本模式");
    }

    /**
     * When enabled is true, it reports the status, leaves stamp mode before asking for content
     * mode, and broadcasts SET_CONTENT_MODE. When false, only the buttons change.
     */
    private void enterContentMode(boolean enabled) {
        if (enabled) {
            statusChanged("文本模式");
            broadcastEvent(
                    PDFSDKInternalEvent.SET_STAMP_MODE,
                    new PDFViewStampModeEvent(PDFViewStampModeEvent.Type.EXIT)
            );
            broadcastEvent(
                    PDFSDKInternalEvent.SET_CONTENT_MODE,
                    new PDFViewContentModeEvent()
            );
        }
        // Thumbnails are enabled here together with the selection buttons and then disabled by the
        // next call, so they end up disabled while in content mode.
        ViewUtils.enableNavTabButtons(
                mHighlight, mStrikethrough, mUnderlined, mCopy, // Selection
                mPageThumbnails
        );
        ViewUtils.disableNavTabButtons(
                mPageThumbnails
        );
        // Tag CONTENT makes the next content-select click leave content mode.
        mContentSelect.setTag(ViewMode.CONTENT);
        mContentSelect.setText("退出文本模式");
    }
}
