package org.dratatro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.dratatro.listener.ConversationListener;

/**
 * Broadcast receiver to receive conversation events like onConversationMessage
 *
 */
public class ConversationReceiver extends BroadcastReceiver
{
    private final ConversationListener listener;
    private final int serverId;

    /**
     * Constructor
     *
     * @param serverId
     * @param listener
     */
    public ConversationReceiver(int serverId, ConversationListener listener) {
        this.listener = listener;
        this.serverId = serverId;
    }

    /**
     * @see BroadcastReceiver#onReceive(Context, Intent)
     */
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Events for any server other than the one this receiver was built for are dropped.
        int serverId = intent.getExtras().getInt("server");
        if (serverId != this.serverId) {
            return;
        }

        String action = intent.getAction();

        // A missing "tipo" extra counts as "0", so only an explicit "1" forces the
        // onNewConversationSelected route below.
        String tipo = "0";
        if(intent.getExtras().getString("tipo")!=null){
            tipo = intent.getExtras().getString("tipo");
        }
        // Actions not matched by any branch below produce no callback.
        if (action.equals("org.dratatro.conversation.message")) {
            listener.onConversationMessage(intent.getExtras().getString("conversation"));
        } else if (action.equals("org.dratatro.conversation.new")) {

            // Tipo "1" always goes to onNewConversationSelected; otherwise a name starting with "#" goes
            // to onNewConversationSelected and any other name to onNewIncomingConversation.
            if(tipo.equals("1")) {
                listener.onNewConversationSelected(intent.getExtras().getString("conversation"));
            } else {
                if (intent.getExtras().getString("conversation").startsWith("#")) {
                    listener.onNewConversationSelected(intent.getExtras().getString("conversation"));
                } else {
                    listener.onNewIncomingConversation(intent.getExtras().getString("conversation"));
                }
            }
        } else if (action.equals("org.dratatro.conversation.remove")) {
            listener.onRemoveConversation(intent.getExtras().getString("conversation"));
        } else if  (action.equals("org.dratatro.conversation.topic")) {
            listener.onTopicChanged(intent.getExtras().getString("conversation"));
        }
    }
}
