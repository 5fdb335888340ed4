/*
 * Shows a full-screen form where the user writes a message, which can start filled in, and hands
 * the text back to the host. newInstance removes any earlier instance under the same tag and
 * stores the title, the earlier text and a request code. onViewCreated fills in the views and
 * wires the back and send buttons. Send delivers the text and the request code to the parent
 * fragment if it implements UserMessageListener, otherwise to the activity if that does, and
 * dismisses the dialog in every case.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.StringUtils;

public class UserMessageDialog extends ResultDialogFragment
{
    public static UserMessageDialog newInstance(FragmentManager fragmentManager, String titleKey, String oldMessages, final int requestCode)
    {
        // The tag is the class's toString, so an earlier instance shown through this method is
        // removed before the new one is shown.
        removeFragmentByTag(fragmentManager, UserMessageDialog.class.toString());
        UserMessageDialog fragment = new UserMessageDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putString("title_key", titleKey);
        bundle.putString("previous_message_key", oldMessages);
        bundle.putInt("facebook-session", requestCode);
        fragment.setArguments(bundle);
        fragment.show(fragmentManager, UserMessageDialog.class.toString());

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate (R.layout.get_user_message_activity, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        final EditText messageView = (EditText) view.findViewById(R.id.messageET);

        String previousMessage = getArguments().getString("previous_message_key");
        String title = getArguments().getString("title_key");

        // A null or empty title leaves the layout's own title text in place.
        if(!StringUtils.isEmpty(title))
            ((TextView)view.findViewById(R.id.titleGuidePoiRateActivity)).setText(title);

        if(!StringUtils.isEmpty(previousMessage))
            messageView.setText(previousMessage);

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        view.findViewById(R.id.sendBtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The parent fragment comes before the activity. If neither implements the
                // listener, the text is dropped but the dialog still closes.
                if(getParentFragment() instanceof UserMessageListener)
                    ((UserMessageListener) getParentFragment()).onMessageSubmitted(messageView.getText().toString(), getArguments().getInt("facebook-session"));
                else if(getActivity() instanceof UserMessageListener)
                    ((UserMessageListener) getActivity()).onMessageSubmitted(messageView.getText().toString(), getArguments().getInt("facebook-session"));

                dismiss();
            }
        });
    }

    /**
     * requestCode is the value given to newInstance, which lets one host tell several message
     * dialogs apart.
     */
    public interface UserMessageListener
    {
        void onMessageSubmitted(String message, int requestCode);
    }
}
