package org.dratatro.irc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.jibble.pircbot.PircBot;

import org.dratatro.R;
import org.dratatro.activity.BanimentosActivity;
import org.dratatro.model.Broadcast;
import org.dratatro.model.Channel;
import org.dratatro.model.Conversation;
import org.dratatro.model.Message;
import org.dratatro.model.Query;
import org.dratatro.model.Server;
import org.dratatro.utils.AtualizarFotoNoServidor;
import org.dratatro.utils.DateTimeUtils;

/**
 * The connection to one IRC server: turns the IRC events into messages of the server's
 * conversations and tells the screens through broadcasts of the service
 */
public class IRCConnection extends PircBot {
    /** Channel user prefixes by rank, and the channel modes that give them */
    private static final String PREFIXES = "~&@%+";
    private static final String PREFIX_MODES = "qaohv";
    private static final String CHANNEL_TYPES = "#&+!";

    /** Host mask of each nick */
    public final Map<String, String> mascara = new NickMap();
    /** User name (ident) of each nick */
    public final Map<String, String> ident = new NickMap();
    /** Blocked host masks, with the nick they were blocked under */
    public final Map<String, String> mascara_bloqueada = new NickMap();

    private final IRCService service;
    private Server server;
    private volatile List<String> autojoinChannels = new ArrayList<String>();
    /** The users of each joined channel (lower case): nick -> prefixes */
    private final Map<String, Map<String, String>> users = new HashMap<String, Map<String, String>>();
    /** Ban list entries being received, per channel */
    private final Map<String, ArrayList<String>> bans = new HashMap<String, ArrayList<String>>();
    /** Channels whose WHO reply only fills the masks */
    private final Set<String> whoPending = new HashSet<String>();

    public IRCConnection(IRCService service, Server server) {
        this.service = service;
        setVerbose(false);
        setAutoNickChange(true);
        setMessageDelay(200);
        try {
            setEncoding("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        setServer(server);
    }

    /**
     * Takes the server and its identity: nick, ident and real name (sent as the version)
     */
    void setServer(Server server) {
        this.server = server;
        if (server != null) {
            setName(server.getIdentity().getNickname());
            setLogin(server.getIdentity().getIdent());
            setVersion(server.getIdentity().getRealName());
        }
    }

    /**
     * Channels joined on the next connect
     */
    public void setAutojoinChannels(List<String> channels) {
        autojoinChannels = new ArrayList<String>(channels);
    }

    /**
     * Prefix and nick of each user of the channel
     */
    public String[] getUsersAsStringArray(String channel) {
        synchronized (users) {
            Map<String, String> list = users.get(channel.toLowerCase());
            if (list == null) {
                return new String[0];
            }
            String[] result = new String[list.size()];
            int i = 0;
            for (Map.Entry<String, String> user : list.entrySet()) {
                result[i++] = user.getValue() + user.getKey();
            }
            return result;
        }
    }

    @Override
    protected void onConnect() {
        server.setStatus(Server.STATUS_CONNECTED);
        server.setMayReconnect(true);
        show("", new Message(service.getString(R.string.irc_conectado, server.getTitle())));
        if (server.getAuthentication().hasNickservCredentials()) {
            identify(server.getAuthentication().getNickservPassword());
        }
        List<String> channels = new ArrayList<String>();
        String room = server.getAutoJoinChannel();
        if (room != null && !room.equals("")) {
            channels.add(room.toLowerCase());
        }
        for (String channel : autojoinChannels) {
            if (!channels.contains(channel.toLowerCase())) {
                channels.add(channel.toLowerCase());
            }
        }
        autojoinChannels = new ArrayList<String>();
        for (String channel : channels) {
            joinChannel(channel);
        }
        service.sendBroadcast(Broadcast.createServerIntent(Broadcast.SERVER_STATUS, server.getId()));
    }

    @Override
    protected void onDisconnect() {
        synchronized (users) {
            users.clear();
        }
        server.setStatus(Server.STATUS_DISCONNECTED);
        show("", new Message(service.getString(R.string.irc_desconectado, server.getTitle())));
        service.sendBroadcast(Broadcast.createServerIntent(Broadcast.SERVER_STATUS, server.getId()));
        if (service.getSettings().isReconnectEnabled() && server.mayReconnect()) {
            setAutojoinChannels(server.getCurrentChannelNames());
            service.reconnect(server);
        } else {
            service.checkServiceStatus();
        }
    }

    @Override
    protected void onMessage(String channel, String sender, String login, String hostname, String message) {
        channelMessage(channel, sender, login, hostname, message, false);
    }

    @Override
    protected void onPrivateMessage(String sender, String login, String hostname, String message) {
        privateMessage(sender, login, hostname, message, false);
    }

    @Override
    protected void onAction(String sender, String login, String hostname, String target, String action) {
        if (CHANNEL_TYPES.indexOf(target.charAt(0)) >= 0) {
            channelMessage(target, sender, login, hostname, action, true);
        } else {
            privateMessage(sender, login, hostname, action, true);
        }
    }

    /**
     * A channel message; one naming the own nick is a mention
     */
    private void channelMessage(String channel, String sender, String login, String hostname, String text, boolean action) {
        remember(sender, login, hostname);
        Conversation conversation = server.getConversation(channel);
        if (isBlocked(hostname) || conversation == null) {
            return;
        }
        String plain = stripCodes(text);
        boolean mention = Pattern.compile("(^|\\W)" + Pattern.quote(getNick()) + "($|\\W)", Pattern.CASE_INSENSITIVE)
                .matcher(plain).find();
        conversation.addMessage(action ? new Message("* " + sender + " " + text) : new Message(text, sender));
        if (mention) {
            conversation.setStatus(Conversation.STATUS_HIGHLIGHT);
            if (!server.getIsForeground()) {
                conversation.addNewMention();
            }
        }
        broadcast(Broadcast.CONVERSATION_MESSAGE, conversation.getName());
        if (mention || conversation.shouldAlwaysNotify()) {
            service.notifyMessage(server, conversation, conversation.getName(), sender + ": " + plain);
        }
    }

    /**
     * A private message; the first one of a nick opens a private chat
     */
    private void privateMessage(String sender, String login, String hostname, String text, boolean action) {
        remember(sender, login, hostname);
        if (isBlocked(hostname)) {
            return;
        }
        Conversation conversation = server.getConversation(sender);
        boolean isNew = conversation == null;
        if (isNew) {
            conversation = new Query(sender);
            conversation.setHistorySize(service.getSettings().getHistorySize());
            server.addConversation(conversation);
        }
        conversation.addMessage(action ? new Message("* " + sender + " " + text) : new Message(text, sender));
        if (!server.getIsForeground()) {
            conversation.addNewMention();
        }
        if (isNew) {
            broadcast(Broadcast.CONVERSATION_NEW, conversation.getName());
        }
        broadcast(Broadcast.CONVERSATION_MESSAGE, conversation.getName());
        service.notifyMessage(server, conversation, sender, stripCodes(text));
    }

    /**
     * A notice goes to its channel, to the sender's private chat or the current conversation,
     * and server notices to the server conversation
     */
    @Override
    protected void onNotice(String sourceNick, String sourceLogin, String sourceHostname, String target, String notice) {
        remember(sourceNick, sourceLogin, sourceHostname);
        if (isBlocked(sourceHostname)) {
            return;
        }
        String name = "";
        String selected = server.getSelectedConversation();
        if (CHANNEL_TYPES.indexOf(target.charAt(0)) >= 0 && server.getConversation(target) != null) {
            name = target;
        } else if (sourceLogin != null && !sourceLogin.equals("")) {
            if (server.getConversation(sourceNick) != null) {
                name = sourceNick;
            } else if (selected != null && server.getConversation(selected) != null) {
                name = selected;
            }
        }
        show(name, new Message("-" + sourceNick + "- " + notice));
    }

    @Override
    protected void onJoin(String channel, String sender, String login, String hostname) {
        remember(sender, login, hostname);
        if (!sender.equalsIgnoreCase(getNick())) {
            putChannelUser(channel, sender, "");
            show(channel, new Message(service.getString(R.string.irc_entrou, sender), null, Message.TYPE_MISC));
            return;
        }
        synchronized (users) {
            users.put(channel.toLowerCase(), new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER));
        }
        Conversation conversation = server.getConversation(channel);
        if (conversation == null) {
            conversation = new Channel(channel);
            conversation.setHistorySize(service.getSettings().getHistorySize());
            server.addConversation(conversation);
            Intent intent = Broadcast.createConversationIntent(Broadcast.CONVERSATION_NEW, server.getId(), conversation.getName());
            intent.putExtra("tipo", "1");
            service.sendBroadcast(intent);
        }
        show(channel, new Message(service.getString(R.string.irc_tu_entraste, channel), null, Message.TYPE_MISC));
        // The WHO reply gives the masks of the users already there
        whoPending.add(channel.toLowerCase());
        sendRawLineViaQueue("WHO " + channel);

        SharedPreferences myPrefs = service.getSharedPreferences("myPrefs", Context.MODE_PRIVATE);
        String oldMask = myPrefs.getString("mascara", "");
        if (hostname != null && !hostname.equals("") && !hostname.equals(oldMask)) {
            new AtualizarFotoNoServidor(service, oldMask, hostname);
        }
    }

    @Override
    protected void onPart(String channel, String sender, String login, String hostname) {
        remember(sender, login, hostname);
        if (sender.equalsIgnoreCase(getNick())) {
            removeChannel(channel);
        } else {
            removeChannelUser(channel, sender);
            show(channel, new Message(service.getString(R.string.irc_saiu, sender), null, Message.TYPE_MISC));
        }
    }

    @Override
    protected void onKick(String channel, String kickerNick, String kickerLogin, String kickerHostname,
                          String recipientNick, String reason) {
        remember(kickerNick, kickerLogin, kickerHostname);
        if (recipientNick.equalsIgnoreCase(getNick())) {
            removeChannel(channel);
            Message message = new Message(service.getString(R.string.tu_expulso_de) + " " + channel + " "
                    + service.getString(R.string.irc_expulso_por, kickerNick, reason));
            message.setColor(0xfff44336);
            message.setIcon(R.drawable.warning);
            show("", message);
        } else {
            removeChannelUser(channel, recipientNick);
            show(channel, new Message(service.getString(R.string.irc_expulso, recipientNick, kickerNick, reason),
                    null, Message.TYPE_MISC));
        }
    }

    /**
     * Shown in each channel the user was in and in the private chat with the user
     */
    @Override
    protected void onQuit(String sourceNick, String sourceLogin, String sourceHostname, String reason) {
        String text = service.getString(R.string.irc_desconectou, sourceNick, reason);
        List<String> channels = new ArrayList<String>();
        synchronized (users) {
            for (Map.Entry<String, Map<String, String>> channel : users.entrySet()) {
                if (channel.getValue().remove(sourceNick) != null) {
                    channels.add(channel.getKey());
                }
            }
        }
        Conversation query = server.getConversation(sourceNick);
        if (query != null && query.getType() == Conversation.TYPE_QUERY) {
            channels.add(query.getName());
        }
        for (String channel : channels) {
            show(channel, new Message(text, null, Message.TYPE_MISC));
        }
    }

    /**
     * Shown in each channel the user is in, in the private chat with the user and, for the own
     * nick, in the server conversation
     */
    @Override
    protected void onNickChange(String oldNick, String login, String hostname, String newNick) {
        remember(newNick, login, hostname);
        String text = service.getString(R.string.irc_mudou_apelido, oldNick, newNick);
        List<String> channels = new ArrayList<String>();
        synchronized (users) {
            for (Map.Entry<String, Map<String, String>> channel : users.entrySet()) {
                String prefixes = channel.getValue().remove(oldNick);
                if (prefixes != null) {
                    channel.getValue().put(newNick, prefixes);
                    channels.add(channel.getKey());
                }
            }
        }
        if (newNick.equals(getNick())) {
            channels.add("");
        } else if (server.getConversation(oldNick) != null) {
            channels.add(oldNick.toLowerCase());
        }
        for (String channel : channels) {
            show(channel, new Message(text, null, Message.TYPE_MISC));
        }
    }

    /**
     * The topic sent on join
     */
    @Override
    protected void onTopic(String channel, String topic) {
        setTopic(channel, new Message(service.getString(R.string.irc_topico, topic), null, Message.TYPE_MISC), topic);
    }

    /**
     * A topic change (the topic's author sent on join is ignored)
     */
    @Override
    protected void onTopic(String channel, String topic, String setBy, long date, boolean changed) {
        if (changed) {
            setTopic(channel, new Message(service.getString(R.string.irc_mudou_topico, setBy, topic), null, Message.TYPE_MISC), topic);
        }
    }

    private void setTopic(String channel, Message message, String topic) {
        Conversation conversation = server.getConversation(channel);
        if (conversation == null || conversation.getType() != Conversation.TYPE_CHANNEL) {
            return;
        }
        ((Channel) conversation).setTopic(topic);
        show(channel, message);
        broadcast(Broadcast.CONVERSATION_TOPIC, conversation.getName());
    }

    @Override
    protected void onMode(String channel, String sourceNick, String sourceLogin, String sourceHostname, String mode) {
        updatePrefixes(channel, mode);
        show(channel, new Message(service.getString(R.string.irc_modo, sourceNick, mode), null, Message.TYPE_MISC));
    }

    @Override
    protected void onUserMode(String targetNick, String sourceNick, String sourceLogin, String sourceHostname, String mode) {
        show("", new Message(service.getString(R.string.irc_modo, sourceNick, mode), null, Message.TYPE_MISC));
    }

    /**
     * Numeric replies: WHOIS, WHO, names, ban list and invite-only are handled, the others are
     * shown in the server conversation
     */
    @Override
    protected void onServerResponse(int code, String response) {
        String[] params = response.split(" ");
        switch (code) {
            case 311: // WHOIS: me nick user host * :real name
                if (params.length > 3) {
                    ident.put(params[1], params[2]);
                    mascara.put(params[1], params[3]);
                }
                break;
            case 317: // WHOIS idle: me nick seconds signon :text
                if (params.length > 2 && params[2].matches("\\d+")) {
                    String idle = new DateTimeUtils().mostrarTempo(Long.parseLong(params[2]) * 1000);
                    show(server.getConversation(params[1]) != null ? params[1] : "",
                            new Message(service.getString(R.string.irc_inativo, params[1], idle)));
                    return;
                }
                break;
            case 352: // WHO: me channel user host server nick flags :hops real name
                if (params.length > 5) {
                    ident.put(params[5], params[2]);
                    mascara.put(params[5], params[3]);
                    if (whoPending.contains(params[1].toLowerCase())) {
                        return;
                    }
                }
                break;
            case 315: // end of WHO
                if (params.length > 1 && whoPending.remove(params[1].toLowerCase())) {
                    return;
                }
                break;
            case 353: // names: me = channel :prefixed nicks
                int colon = response.indexOf(" :");
                if (colon > 0) {
                    String channel = response.substring(response.lastIndexOf(' ', colon - 1) + 1, colon);
                    for (String name : response.substring(colon + 2).split(" ")) {
                        int i = 0;
                        while (i < name.length() && PREFIXES.indexOf(name.charAt(i)) >= 0) {
                            i++;
                        }
                        if (i < name.length()) {
                            putChannelUser(channel, name.substring(i), sortPrefixes(name.substring(0, i)));
                        }
                    }
                }
                return;
            case 332:
            case 333:
            case 366:
                return;
            case 367: // ban list: me channel mask [setter time]
                if (params.length > 2) {
                    ArrayList<String> list = bans.get(params[1].toLowerCase());
                    if (list == null) {
                        list = new ArrayList<String>();
                        bans.put(params[1].toLowerCase(), list);
                    }
                    list.add(service.getString(R.string.irc_banido_por, params.length > 3 ? params[3] : "?") + "\n" + params[2]);
                }
                return;
            case 368: // end of ban list
                if (params.length > 1) {
                    ArrayList<String> list = bans.remove(params[1].toLowerCase());
                    Intent intent = new Intent(service, BanimentosActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("canal", params[1]);
                    intent.putStringArrayListExtra("banidos", list != null ? list : new ArrayList<String>());
                    service.startActivity(intent);
                }
                return;
            case 473:
                Message message = new Message("Cannot join channel (Invite only)");
                message.setColor(0xfff44336);
                message.setIcon(R.drawable.error);
                show("", message);
                return;
            default:
                break;
        }
        show("", new Message(replyText(response)));
    }

    @Override
    protected void onUnknown(String line) {
        show("", new Message(line));
    }

    /**
     * Adds the message to the conversation, if open, and tells the screens
     */
    private void show(String conversationName, Message message) {
        Conversation conversation = server.getConversation(conversationName);
        if (conversation == null) {
            return;
        }
        conversation.addMessage(message);
        broadcast(Broadcast.CONVERSATION_MESSAGE, conversation.getName());
    }

    private void broadcast(String action, String conversationName) {
        service.sendBroadcast(Broadcast.createConversationIntent(action, server.getId(), conversationName));
    }

    /**
     * Closes the conversation of a channel left
     */
    private void removeChannel(String channel) {
        synchronized (users) {
            users.remove(channel.toLowerCase());
        }
        server.removeConversation(channel);
        broadcast(Broadcast.CONVERSATION_REMOVE, channel.toLowerCase());
    }

    private void remember(String nick, String login, String hostname) {
        if (nick == null) {
            return;
        }
        if (login != null && !login.equals("")) {
            ident.put(nick, login);
        }
        if (hostname != null && !hostname.equals("")) {
            mascara.put(nick, hostname);
        }
    }

    private boolean isBlocked(String hostname) {
        return hostname != null && !hostname.equals("") && mascara_bloqueada.containsKey(hostname);
    }

    private void putChannelUser(String channel, String nick, String prefixes) {
        synchronized (users) {
            Map<String, String> list = users.get(channel.toLowerCase());
            if (list != null) {
                list.put(nick, prefixes);
            }
        }
    }

    private void removeChannelUser(String channel, String nick) {
        synchronized (users) {
            Map<String, String> list = users.get(channel.toLowerCase());
            if (list != null) {
                list.remove(nick);
            }
        }
    }

    /**
     * Follows the modes q, a, o, h and v in the users' prefixes
     */
    private void updatePrefixes(String channel, String mode) {
        String[] params = mode.trim().split(" +");
        boolean adding = true;
        int next = 1;
        for (char c : params[0].toCharArray()) {
            if (c == '+' || c == '-') {
                adding = c == '+';
                continue;
            }
            int index = PREFIX_MODES.indexOf(c);
            if (index >= 0 && next < params.length) {
                String nick = params[next++];
                synchronized (users) {
                    Map<String, String> list = users.get(channel.toLowerCase());
                    if (list != null && list.containsKey(nick)) {
                        String prefix = String.valueOf(PREFIXES.charAt(index));
                        String prefixes = list.get(nick).replace(prefix, "");
                        list.put(nick, sortPrefixes(adding ? prefixes + prefix : prefixes));
                    }
                }
            } else if ("beIk".indexOf(c) >= 0 || (c == 'l' && adding)) {
                next++;
            }
        }
    }

    private static String sortPrefixes(String prefixes) {
        StringBuilder sorted = new StringBuilder();
        for (char prefix : PREFIXES.toCharArray()) {
            if (prefixes.indexOf(prefix) >= 0) {
                sorted.append(prefix);
            }
        }
        return sorted.toString();
    }

    /**
     * The text without mIRC control codes
     */
    private static String stripCodes(String text) {
        return text.replaceAll("\u0003(\\d{1,2}(,\\d{1,2})?)?|[\u0002\u000f\u0016\u001d\u001f]", "");
    }

    /**
     * A numeric reply without the own nick in front and the colon of its last part
     */
    private static String replyText(String response) {
        int space = response.indexOf(' ');
        String text = space < 0 ? response : response.substring(space + 1);
        if (text.startsWith(":")) {
            return text.substring(1);
        }
        int colon = text.indexOf(" :");
        return colon < 0 ? text : text.substring(0, colon) + " " + text.substring(colon + 2);
    }

    /**
     * A case-insensitive map shared by the IRC thread and the screens; a null key is never stored
     */
    private static class NickMap extends TreeMap<String, String> {
        NickMap() {
            super(String.CASE_INSENSITIVE_ORDER);
        }

        @Override
        public synchronized String get(Object key) {
            return key == null ? null : super.get(key);
        }

        @Override
        public synchronized String put(String key, String value) {
            return key == null ? null : super.put(key, value);
        }

        @Override
        public synchronized String remove(Object key) {
            return key == null ? null : super.remove(key);
        }

        @Override
        public synchronized boolean containsKey(Object key) {
            return key != null && super.containsKey(key);
        }
    }
}
