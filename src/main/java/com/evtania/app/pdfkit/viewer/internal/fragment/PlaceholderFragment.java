/*
 * Base for the PDF editor's navigation tab fragments. Subclasses supply the layout, the title, the
 * event handler and the button refresh. Each time the view is created, the fragment wraps it in a
 * new PDFUIView that forwards incoming events to handleInternalMessage. broadcastEvent and
 * statusChanged send through that wrapper, so they must be called only after onViewCreated. The
 * host activity must implement PDFUIEditor.
 */
package com.evtania.app.pdfkit.viewer.internal.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evtania.app.pdfkit.viewer.internal.PDFUIEditor;
import com.evtania.app.pdfkit.viewer.internal.event.PDFSDKInternalEvent;
import com.evtania.app.pdfkit.viewer.internal.fragment.button.PDFNavTabButton;
import com.evtania.app.pdfkit.viewer.internal.views.PDFUIView;

/**
 * A tab of the PDF editor's navigation, hosted by the editor's activity. From its view's creation
 * to its detach it receives the editor session's events, as a PDFUIView does.
 */
public abstract class PlaceholderFragment extends Fragment {
    /**
     * Null until the first onViewCreated, and replaced each time the view is recreated.
     */
    private PDFUIView mEventView;

    @LayoutRes
    protected abstract int layout();

    public abstract String getTitle();

    protected abstract void handleInternalMessage(PDFSDKInternalEvent event, Parcelable eventArgs);

    /**
     * Brings the tab's buttons in line with the editor's state.
     */
    public abstract void invalidateActionViews();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(layout(), container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs again whenever the view is recreated, so the wrapper around the old
        // view is destroyed before a new one replaces it.
        if (mEventView != null) {
            mEventView.destroy();
        }
        // The cast throws ClassCastException if the host activity does not implement PDFUIEditor.
        mEventView = new PDFUIView((PDFUIEditor) getActivity()) {
            @Override
            protected void handleInternalMessage(PDFSDKInternalEvent event, Parcelable eventArgs) {
                PlaceholderFragment.this.handleInternalMessage(event, eventArgs);
            }

            @Override
            public View getView() {
                // Returns the view passed to this onViewCreated call, not whatever getView() of
                // the fragment returns later.
                return view;
            }

            @Override
            public void hide() {
                // GONE also frees the view's layout space, unlike INVISIBLE.
                view.setVisibility(View.GONE);
            }

            @Override
            public void show() {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public View findView(int id) {
                return view.findViewById(id);
            }
        };
    }

    @Override
    public void onDetach() {
        // The check covers a fragment detached before its view was ever created.
        if (mEventView != null) {
            mEventView.destroy();
        }
        super.onDetach();
    }

    protected void broadcastEvent(PDFSDKInternalEvent event, Parcelable eventArgs) {
        // Throws NullPointerException if called before onViewCreated has created the wrapper.
        mEventView.broadcastEvent(event, eventArgs);
    }

    protected void statusChanged(String status) {
        mEventView.statusChanged(status);
    }

    /**
     * A click on the button sends the event with these arguments.
     */
    protected void setupNavTabButtonEvent(PDFNavTabButton button, final PDFSDKInternalEvent event, final Parcelable eventArgs) {
        // Every click sends the same event and the same argument object captured here. A disabled
        // button sends nothing, because PDFNavTabButton checks isEnabled.
        button.setActionListener(new PDFNavTabButton.ActionListenerAdapter() {
            @Override
            public void onButtonClicked(PDFNavTabButton button) {
                broadcastEvent(event, eventArgs);
            }
        });
    }
}
