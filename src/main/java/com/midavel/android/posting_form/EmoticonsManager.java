/*
 * Builds the emoticon list once at construction and wraps it in an adapter. The list comes from a
 * cached JSON array when the data source names a URL whose response is cached, and from a bundled
 * XML raw resource otherwise. createView inflates the panel and attaches the adapter, and may also
 * set the click action; clear detaches the adapter and the action again and relies on createView
 * having run first, because that is where view is assigned.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.cache.CacheManager;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EmoticonsManager
{
    private EmoticonAdapter adapter;
    private EmoticonPanelView view;
    private final Context context;

    public EmoticonsManager(@NonNull Context context, @Nullable JSONObject dataSource) {
        this.context = context;
        final ArrayList<Emoticon> items = getItems(dataSource);
        adapter = createAdapter(items);
    }

    @NonNull
    private EmoticonAdapter createAdapter(@NonNull ArrayList<Emoticon> items)
    {
        return new EmoticonAdapter(items);
    }

    @NonNull
    private ArrayList<Emoticon> getItems(@Nullable JSONObject dataSource){
        ArrayList<Emoticon> items;
        if(dataSource != null){
            String url = dataSource.optString("dataSourceUrl");
            if(!"".equals(url)){
                // Only reads the HTTP cache and does not fetch, so an uncached URL simply yields
                // null.
                JSONArray data = CacheManager.getHttpStorage().get(url, JSONArray.class);
                items = Option.option(data).map(this::loadRemoteEmoticons).getOrElse(this::loadLocalEmoticons);
            }else{
                items = loadLocalEmoticons();
            }
        }else{
            items = loadLocalEmoticons();
        }

        return items;
    }

    @NonNull
    public View createView(@NonNull ViewGroup container){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (EmoticonPanelView) inflater.inflate(R.layout.recycler_emoticon_layout, container, false);
        view.setAdapter(adapter);
        return this.view;
    }

    @NonNull
    public View createView(@NonNull ViewGroup container, @Nullable Fn.VoidUnary<Emoticon> onEmoticonClickAction){
        // A null action clears any click action set earlier.
        createView(container);
        setOnEmoticonClickAction(onEmoticonClickAction);
        return this.view;
    }

    public void clear(){
        view.clear();
        adapter.setOnEmoticonClickListener(null);
    }

    @NonNull
    private ArrayList<Emoticon> loadLocalEmoticons() {
        ArrayList<Emoticon> result = new ArrayList<Emoticon>();
        final Resources r = context.getResources();

        // Each element maps its bitmap attribute to a drawable id and its text attribute to the
        // emoticon text, keeping the file order; non-element nodes are skipped.
        NodeList ns = Utils.readXmlDocument(r.openRawResource(R.raw.post_emoticons)).get().getChildNodes();
        for (int i = 0; i < ns.getLength(); ++i) {
            final Node node = ns.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;

            int resId = r.getIdentifier(
                    node.getAttributes().getNamedItem("bitmap").getTextContent(),
                    null,
                    context.getPackageName()
            );

            String text = node.getAttributes().getNamedItem("text").getTextContent();
            result.add(new Emoticon(resId, text));
        }

        return result;
    }

    @Nullable
    private ArrayList<Emoticon> loadRemoteEmoticons(@NonNull JSONArray data){
        ArrayList<Emoticon> result = new ArrayList<>();
        // An entry that lacks url or symbol, or is not an object, is logged and skipped while the
        // rest are kept, e.g. three entries with one missing its symbol give two emoticons.
        for(int i = 0; i < data.length(); i++){
            try {
                JSONObject item = data.getJSONObject(i);
                String url = item.getString("url");
                String symbol = item.getString("symbol");
                result.add(new Emoticon(url, symbol));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean setOnEmoticonClickAction(@Nullable Fn.VoidUnary<Emoticon> onEmoticonClickAction){
        // The constructor always assigns the adapter, so once construction is done this sets the
        // action and returns true.
        if(adapter != null){
            adapter.setOnEmoticonClickListener(onEmoticonClickAction);
            return true;
        }
        return false;
    }
}
