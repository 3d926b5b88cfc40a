package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The RecyclerView adapter the app's lists extend; their rows are ViewWrapper holders.
 */
public abstract class RecyclerAdapter extends RecyclerView.Adapter<ViewWrapper> {
}
