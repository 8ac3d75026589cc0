/*
 * Turns a cluster's thumbnail bitmap into a map icon. process inflates a profile layout inside a
 * TextBubble, puts the bitmap in its rounded image view, and adds a count badge when the cluster
 * holds more than one item. It then renders the bubble and copies it into a bitmap from the
 * provider. getCacheKey depends only on the cluster size, so clusters of equal size yield equal
 * keys. The activity is held weakly; once it is gone, process falls back to the parent
 * postprocessor.
 */
package app.cluster;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import app.photo2.PhotoMarker;

import bitmap.BitmapProvider;

import cache.ImageKey;
import cache.StringKey;

import clustering.MarkerCluster;

import com.garvevel.map.google.ui.TextBubble;
import com.makeramen.roundedimageview.RoundedImageView;
import com.samoon.c004.cardvr.R;

import java.lang.ref.WeakReference;

import postprocess.BitmapPostprocessor;

import q.rorbin.badgeview.QBadgeView;

import reference.SharedRef;

public class ClusterIconRenderer extends BitmapPostprocessor{
    /**
     * Weak so a renderer outliving its activity does not keep it alive; process checks for null
     * before inflating any view.
     */
    private WeakReference<Activity> activityRef;
    MarkerCluster<PhotoMarker> clusterItems;

    public ClusterIconRenderer( Activity activity,MarkerCluster<PhotoMarker> items){
        super();

        activityRef=new WeakReference<>(activity);
        clusterItems=items;
    }
    @Override
    public SharedRef<Bitmap> process(final Bitmap bitmap, BitmapProvider generator) {

        Activity activity=activityRef.get();
        if(activity==null){
            return super.process(bitmap,generator);
        }
        TextBubble detailBubble=new TextBubble(activity);

        View view=activity.getLayoutInflater().inflate(R.layout.multi_profile,null,false);
        detailBubble.setContent(view);
        final RoundedImageView imageView=(RoundedImageView) view.findViewById(R.id.image);

        if(clusterItems.getSize()>1){
            String s="";
            // Counts above 999 are capped: 1500 shows "999+", 42 shows "42".
            if(clusterItems.getSize()>999){
                s="999+";
            }else {
                s = String.valueOf(clusterItems.getSize());
            }
            // badge with the cluster size; 8388661 is Gravity.TOP | Gravity.END
            new QBadgeView(activity).bindTarget(imageView).setBadgeText(s).setExactMode(true).setBadgeTextSize(12.0f, true).setBadgeTextColor(-1).setBadgeGravity(8388661).setBadgePadding(8.0f,true).setBadgeBackgroundColor(-15368453);
        }
        imageView.setImageBitmap(bitmap);

        Bitmap icon =detailBubble.toBitmap();

        // The provider's bitmap is sized to the rendered bubble and cleared to transparent, so the
        // bubble drawn at its top-left corner keeps its transparent edges.
        SharedRef<Bitmap> ref=generator.createBitmap(icon.getWidth(),icon.getHeight());
        try {
            Bitmap focusIcon =ref.get();
            focusIcon.eraseColor(Color.TRANSPARENT);
            new Canvas(focusIcon).drawBitmap(icon,0,0,null);
            // The intermediate bubble bitmap is recycled once copied; only the provider's bitmap
            // leaves this method.
            icon.recycle();

            // The caller receives its own clone of the reference, while finally closes this
            // method's reference, also when drawing throws.
            return SharedRef.cloneOf(ref);
        }finally {
            SharedRef.closeQuietly(ref);
        }
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public ImageKey getCacheKey() {
        return new StringKey("cluster.size="+clusterItems.getSize());
    }
}
