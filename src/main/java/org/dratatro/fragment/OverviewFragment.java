/*
 * Shows one row per configured server, or an add-server prompt when there is none. The rows are
 * rebuilt from Dratatro's list on every resume and whenever a server status broadcast arrives. The
 * receiver exists only between onResume and onPause. Tapping a row hands its server to the hosting
 * activity; tapping the prompt opens the server form.
 */
package org.dratatro.fragment;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.dratatro.R;
import org.dratatro.Dratatro;
import org.dratatro.activity.AddServerActivity;
import org.dratatro.activity.DratatroActivity;
import org.dratatro.listener.ServerListener;
import org.dratatro.model.Broadcast;
import org.dratatro.model.Server;
import org.dratatro.receiver.ServerReceiver;

/**
 * The list of servers: title, nickname and status of each
 */
public class OverviewFragment extends Fragment implements ServerListener {
    private LinearLayout serverList;
    private View emptyView;
    private ServerReceiver receiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overview, container, false);

        serverList = (LinearLayout) view.findViewById(R.id.server_list);
        emptyView  = view.findViewById(R.id.add_server);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AddServerActivity.class));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((DratatroActivity) getActivity()).setToolbarTitle(getString(R.string.app_name));
        // Rebuilding here also picks up a server just saved in the form, because saveServer clears
        // the cached list and getServers reads the preferences again.
        refreshServerList();

        // A new receiver on each resume, paired with the unregister in onPause, so status updates
        // are handled only while the fragment is resumed.
        receiver = new ServerReceiver(this);
        getActivity().registerReceiver(receiver, new IntentFilter(Broadcast.SERVER_STATUS));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Rebuilds the rows from the servers
     */
    private void refreshServerList() {
        List<Server> servers = Dratatro.getInstance().getServers();
        // The prompt shows only when the list is empty; otherwise it is hidden and the rows take
        // its place.
        emptyView.setVisibility(servers.size() <= 0 ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = getLayoutInflater();
        // All rows are dropped and inflated again, so a server no longer in the list also
        // disappears from the screen.
        serverList.removeAllViews();
        for (final Server server : servers) {
            View row = inflater.inflate(R.layout.item_server, serverList, false);
            ((TextView) row.findViewById(R.id.title)).setText(server.getTitle());
            ((TextView) row.findViewById(R.id.nickname)).setText(server.getIdentity().getNickname());

            TextView status = (TextView) row.findViewById(R.id.status);
            status.setText(getStatusText(server.getStatus()));
            // The color follows isConnected while the text follows the status code, so the two are
            // derived separately.
            status.setTextColor(ContextCompat.getColor(getActivity(),
                    server.isConnected() ? R.color.connected : R.color.disconnected));

            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DratatroActivity) getActivity()).onServerSelected(server);
                }
            });
            serverList.addView(row);
        }
    }

    private String getStatusText(int status) {
        if (status == Server.STATUS_CONNECTED) {
            return getString(R.string.status_conectado);
        } else if (status == Server.STATUS_CONNECTING || status == Server.STATUS_PRE_CONNECTING) {
            return getString(R.string.status_conectando);
        }
        return getString(R.string.status_desconectado);
    }

    /**
     * A server's status changed
     *
     * @see org.dratatro.listener.ServerListener#onStatusUpdate()
     */
    @Override
    public void onStatusUpdate() {
        refreshServerList();
    }
}
