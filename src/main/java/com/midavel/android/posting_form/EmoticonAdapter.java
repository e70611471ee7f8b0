/*
 * Binds a list of emoticons to RecyclerView items, with one image view and one text view per item.
 * An item with an image URL loads that image through Fresco and shows its text only until the
 * image arrives; an item with a resource id shows the bundled drawable. A click on any item is
 * forwarded to the single emoticon listener.
 */
package com.midavel.android.posting_form;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.tools.functional.Fn;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import java.util.ArrayList;

public class EmoticonAdapter extends RecyclerView.Adapter<EmoticonAdapter.ViewHolder>
{

    /**
     * The list is kept by reference, so changes made to it by the caller show up on the next bind.
     */
    private ArrayList<Emoticon> items;
    private Fn.VoidUnary<Emoticon> onEmoticonClickListener = null;

    class ViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView draweeView;
        TextView textView;

        ViewHolder(View v){
            super(v);
            draweeView = v.findViewById(R.id.image);
            textView = v.findViewById(R.id.text);
        }
    }


    public EmoticonAdapter(ArrayList<Emoticon> items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setOnEmoticonClickListener(Fn.VoidUnary<Emoticon> listener) {
        onEmoticonClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.recycler_emoticon_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final Emoticon item = items.get(position);

        // Remote images take precedence over resource ids; an item with neither leaves the
        // recycled views as they are.
        if(item.imageUrl != null){
            // The text acts as a placeholder and is shown until the image has loaded.
            holder.textView.setText(item.text);

            PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder()
                    .setUri(item.imageUrl)
                    .setOldController(holder.draweeView.getController());

            controller.setControllerListener(new BaseControllerListener<ImageInfo>(){
                @Override
                public void onFinalImageSet(
                        final String id,
                        @Nullable final ImageInfo imageInfo,
                        @Nullable Animatable anim) {
                    // A null ImageInfo carries no size, so the placeholder text and the aspect
                    // ratio are left unchanged.
                    if (imageInfo == null) {
                        return;
                    }
                    // drawable loaded!
                    holder.textView.setText("");
                    // The view takes the image's proportions, e.g. a 48x24 image gives an aspect
                    // ratio of 2.0.
                    holder.draweeView.setAspectRatio((float) imageInfo.getWidth() / imageInfo.getHeight());
                }
            } ).build();

            holder.draweeView.setController(controller.build());
        } else if(item.resourceId != -1){
            holder.draweeView.setImageResource(item.resourceId);
            holder.textView.setText("");
        }

        // The listener is read when the click happens, so a listener set after binding still
        // applies to items already on screen.
        holder.itemView.setOnClickListener(v -> {
            if(onEmoticonClickListener != null) onEmoticonClickListener.apply(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
