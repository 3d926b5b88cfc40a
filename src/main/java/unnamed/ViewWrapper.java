package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The row holder the app's lists bind: one itemView per adapter position.
 */
public class ViewWrapper extends RecyclerView.ViewHolder {
    public ViewWrapper(View itemView) {
        super(itemView);
    }
}
