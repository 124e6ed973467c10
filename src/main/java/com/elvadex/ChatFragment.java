/*
 * Shows the chat of one event group. On view creation the list is loaded from TwistDb and the
 * fragment registers on the bus. Sending posts the text off the main thread and adds it to the db
 * and the list only after the server confirms it. Pushed messages reach chatReceived and are
 * filtered by group id. The view's registration ends in onDestroyView.
 */
package com.elvadex;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.Place;
import com.squareup.otto.Subscribe;
import com.torletor.entity.ChatMessage;
import com.torletor.entity.Event;
import com.torletor.entity.Tags;
import com.torletor.net.Response;
import com.torletor.utility.BusProvider;
import com.torletor.utility.HttpUtility;
import com.torletor.utility.TwistDb;
import com.torletor.utility.UtillFragment;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group chat of the event under the "EVENT" argument: the stored history, a field to send and,
 * while the view exists, messages pushed for this group.
 */
public class ChatFragment extends UtillFragment {
    /**
     * Read from the arguments in onCreate; every view and send path uses its group id and name.
     */
    public Event event;
    private ChatAdapter chatAdapter;
    private ListView chatList;
    private EditText chatMessage;
    /**
     * Created in onCreate on the main thread, so runnables posted to it change the list there.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with an Event stored under "EVENT"; the views use it
        // without a null check.
        event = (Event) getArguments().getSerializable("EVENT");
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        chatList = (ListView) view.findViewById(R.id.chatList);
        chatMessage = (EditText) view.findViewById(R.id.chatMessage);
        // History is read from the database each time the view is built, so a rebuilt view shows
        // everything stored so far.
        chatAdapter = new ChatAdapter(getActivity(), new TwistDb(getActivity()).getChatMessage(event.getGroupId()));
        chatList.setAdapter(chatAdapter);
        view.findViewById(R.id.sendChat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes whitespace-only text count as empty, and the trimmed text is what
                // gets sent.
                String message = chatMessage.getText().toString().trim();
                if (message.isEmpty()) {
                    Toast.makeText(getActivity(), "Please enter a message.", Toast.LENGTH_LONG).show();
                } else {
                    sendChat(message);
                }
            }
        });
        // Registered while the view exists, so pushed messages always have a list to go to.
        BusProvider.getInstance().register(this);
        return view;
    }

    /**
     * Posts the message off the main thread; it is stored and shown only when the reply status is
     * OK.
     */
    private void sendChat(String message) {
        // left stays false, so the user's own message is laid out on the right.
        final ChatMessage chat = new ChatMessage();
        chat.setGroupId(event.getGroupId());
        chat.setUserId(TwistApplication.getInstance().getPrefManager().getUserId());
        chat.setSenderName(TwistApplication.getInstance().getPrefManager().getUserName());
        chat.setMessage(message);
        final HashMap<String, String> params = new HashMap<>();
        params.put(Tags.USER_ID, chat.getUserId());
        params.put(Tags.GROUP_ID, chat.getGroupId());
        params.put("message", chat.getMessage());
        params.put("senderName", chat.getSenderName());

        AsyncTask<Void, Void, Boolean> sendTask = new AsyncTask<Void, Void, Boolean>() {
            // Shown when sending fails; it is replaced by the server's MESSAGE when the reply
            // parses but its status is not OK.
            String message = "Unable to send message.";

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Runs on the AsyncTask worker thread; the request blocks until the reply arrives.
                String resp = HttpUtility.postData(HttpUtility.SEND_CHAT, params);
                try {
                    JSONObject object = new JSONObject(resp);
                    // A reply without a STATUS field throws JSONException, so it ends as a failure
                    // with the default text.
                    if (object.getString(Response.STATUS).equals(Response.STATUS_OK)) {
                        return true;
                    }
                    message = object.getString(Response.MESSAGE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Dropped when the fragment left while the request ran.
                if (getActivity() != null) {
                    if (result) {
                        new TwistDb(getActivity()).addChat(chat);
                        chatAdapter.add(chat);
                        // The field is cleared only on success, so text that failed to send stays
                        // for another try.
                        chatMessage.setText("");
                    } else {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        sendTask.execute();
    }

    /**
     * MyGCMListener has already stored the message; only this group's messages are shown. The bus
     * may deliver on any thread, so the list is changed on the main thread.
     */
    @Subscribe
    public void chatReceived(final ChatMessage chat) {
        // Every ChatMessage on the bus reaches this method; only this event's group id gets
        // through.
        if (chat.getGroupId().equals(event.getGroupId())) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    chatAdapter.add(chat);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the title that other screens in the same activity may have changed.
        getActivity().setTitle(event.getGroupName());
    }

    @Override
    public void fragmentVisible() {
        getActivity().setTitle(event.getGroupName());
    }

    @Override
    public void placeFound(Place place) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so each new view registers once more.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * The user's own messages sit on the right, the others' (isLeft) on the left.
     */
    private class ChatAdapter extends ArrayAdapter<ChatMessage> {

        ChatAdapter(Context context, List<ChatMessage> objects) {
            super(context, R.layout.chat_row, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused; gravity and both texts are set again below, so no old
            // values remain.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.chat_row, parent, false);
            }
            ChatMessage chat = getItem(position);
            ((LinearLayout) convertView).setGravity(chat.isLeft() ? Gravity.LEFT : Gravity.RIGHT);
            ((TextView) convertView.findViewById(R.id.senderName)).setText(chat.getSenderName());
            ((TextView) convertView.findViewById(R.id.message)).setText(chat.getMessage());
            return convertView;
        }
    }
}
