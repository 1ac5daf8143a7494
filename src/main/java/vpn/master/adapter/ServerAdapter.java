/*
 * Adapter that shows a List of Server as rows for a list view. Each row is inflated from
 * server_item and shows a flag set from the country code plus the country name. The adapter keeps
 * the caller's list reference, and getCount, getItem and getView read it live, so changes the
 * caller makes to that list change what is shown.
 */
package vpn.master.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.haipq.android.flagkit.FlagImageView;

import free.fast.psiphon.unblock.proxy.vpn.master.R;

import java.util.List;

import vpn.master.model.Server;

public class ServerAdapter extends BaseAdapter {
    private final Context context;
    private final List<Server> servers;

    public ServerAdapter(Context context, List<Server> servers) {
        this.context = context;
        this.servers = servers;
    }

    @Override
    public int getCount() {
        return servers.size();
    }

    @Override
    public Server getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the server's own id, widened from int, not the row's position.
        return servers.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Only a new row is inflated, with attachToRoot false,
        // because the list view adds the row to itself.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.server_item, parent, false);

        // Both views are set on every call, because a recycled row still shows the previous
        // server.
        Server server = servers.get(position);
        ((FlagImageView) convertView.findViewById(R.id.flag)).setCountryCode(server.getCountryCode());
        ((TextView) convertView.findViewById(R.id.country)).setText(server.getCountry());
        return convertView;
    }
}
