/*
 * Parses one line typed in a conversation and acts through the server's IRCConnection. A leading
 * slash is dropped, the first word becomes the lower-case command and the trimmed rest becomes the
 * arguments. Known commands check their arguments and write error lines into the current
 * conversation. Lines meant for the user are added to a conversation and announced with a
 * conversation broadcast, so open screens redraw.
 */
package org.dratatro.command;

import org.dratatro.R;
import org.dratatro.irc.IRCConnection;
import org.dratatro.irc.IRCService;
import org.dratatro.model.Broadcast;
import org.dratatro.model.Conversation;
import org.dratatro.model.Message;
import org.dratatro.model.Server;

/**
 * Runs the commands typed in a conversation: /raw, /quote, /nick, /quit, /me and /msg;
 * any other "/word args" goes to the server as the line "WORD args"
 */
public class CommandParser {
    /**
     * One shared parser; it keeps no state between calls.
     */
    private static CommandParser instance;

    public static synchronized CommandParser getInstance() {
        if (instance == null) {
            instance = new CommandParser();
        }
        return instance;
    }

    public void parse(String text, Server server, Conversation conversation, IRCService service) {
        String line = text.trim();
        // A line without the slash is parsed the same way, as a command.
        if (line.startsWith("/")) {
            line = line.substring(1);
        }
        // Splits at the first space only, so "/msg bob hi there" gives command "msg" and args "bob
        // hi there".
        String[] parts = line.split(" ", 2);
        String command = parts[0].toLowerCase();
        String args = parts.length > 1 ? parts[1].trim() : "";
        IRCConnection connection = service.getConnection(server.getId());

        switch (command) {
            case "raw":
            case "quote":
                if (args.equals("")) {
                    error(service, server, conversation, service.getString(R.string.irc_falta_argumento, "/" + command + " <linha>"));
                } else {
                    connection.sendRawLineViaQueue(args);
                }
                break;

            case "nick":
                if (args.equals("")) {
                    error(service, server, conversation, service.getString(R.string.irc_falta_argumento, "/nick <apelido>"));
                } else {
                    connection.changeNick(args.split(" ")[0]);
                }
                break;

            case "quit":
                // Cleared first, so the disconnect that follows does not trigger the automatic
                // reconnect in IRCConnection.onDisconnect.
                server.setMayReconnect(false);
                if (args.equals("")) {
                    connection.quitServer();
                } else {
                    connection.quitServer(args);
                }
                break;

            case "me":
                if (args.equals("")) {
                    error(service, server, conversation, service.getString(R.string.irc_falta_argumento, "/me <texto>"));
                } else if (conversation.getType() == Conversation.TYPE_SERVER) {
                    error(service, server, conversation, service.getString(R.string.chat_only_form_channel));
                } else {
                    connection.sendAction(conversation.getName(), args);
                    // The action is also added locally as "* nick text" so the sender sees it in
                    // the conversation.
                    show(service, server, conversation, new Message("* " + connection.getNick() + " " + args));
                }
                break;

            case "msg":
                String[] target = args.split(" ", 2);
                // Needs a nick and non-blank text; "/msg bob" fails, and so does "/msg bob   ",
                // because args are already trimmed.
                if (target.length < 2 || target[1].trim().equals("")) {
                    error(service, server, conversation, service.getString(R.string.irc_falta_argumento, "/msg <apelido> <texto>"));
                } else {
                    connection.sendMessage(target[0], target[1].trim());
                    // The sent text is shown only if a conversation with that nick is already
                    // open; no new conversation is created.
                    Conversation query = server.getConversation(target[0]);
                    if (query != null) {
                        show(service, server, query, new Message(target[1].trim(), connection.getNick()));
                    }
                }
                break;

            default:
                // Unknown commands go out upper-cased with their arguments, e.g. "/join #room"
                // becomes "JOIN #room"; a command without arguments is sent as the bare word.
                connection.sendRawLineViaQueue(command.toUpperCase() + (args.equals("") ? "" : " " + args));
                break;
        }
    }

    /**
     * An error line in the conversation
     */
    private void error(IRCService service, Server server, Conversation conversation, String text) {
        Message message = new Message(text);
        // The same color and icon that IRCConnection uses for its error lines.
        message.setColor(0xfff44336);
        message.setIcon(R.drawable.error);
        show(service, server, conversation, message);
    }

    private void show(IRCService service, Server server, Conversation conversation, Message message) {
        conversation.addMessage(message);
        service.sendBroadcast(Broadcast.createConversationIntent(Broadcast.CONVERSATION_MESSAGE, server.getId(), conversation.getName()));
    }
}
