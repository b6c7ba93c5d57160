// Stand-in for mediarouter-v7's MediaRouteChooserDialog (not served), written from MediaRouteChooserDialogFragment:
// it lists the routes besides the phone's own by name; tapping one selects it and closes the dialog.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MediaRouteChooserDialog extends Dialog {

    public MediaRouteChooserDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");
        LinearLayout routes = new LinearLayout(getContext());
        routes.setOrientation(LinearLayout.VERTICAL);
        for (final MediaRouter.RouteInfo route : MediaRouter.getInstance(getContext()).getRoutes()) {
            if (route.isDefault()) continue;
            TextView name = new TextView(getContext());
            name.setText(route.getName());
            name.setPadding(48, 32, 48, 32);
            name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    route.select();
                    dismiss();
                }
            });
            routes.addView(name);
        }
        setContentView(routes);
    }
}
