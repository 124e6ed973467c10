package com.elvadex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletor.entity.Event;
import com.torletor.utility.HttpUtility;

/**
 * Offers two ways to invite to the event under the "EVENT" argument: by SMS to contacts, which the
 * callback takes over, or by sharing the event link with another app.
 */
public class ShareDialog extends DialogFragment {

    /**
     * Implemented by the fragment that shows the dialog; it must be set before show.
     */
    public interface Callback {
        void checkContactPermission();
    }

    public Callback callback;
    private Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        event = (Event) getArguments().getSerializable("EVENT");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_dialog, container, false);
        view.findViewById(R.id.inviteContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.checkContactPermission();
                dismiss();
            }
        });
        view.findViewById(R.id.shareLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same invite text that ContactFragmnet sends by SMS.
                String message = TwistApplication.getInstance().getPrefManager().getUserName() + " has invited you to join " + event.getGroupName() + " ";
                message += HttpUtility.BASE_LINK_STRING + event.getGroupId();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(Intent.createChooser(intent, "Share event link"));
                dismiss();
            }
        });
        return view;
    }
}
