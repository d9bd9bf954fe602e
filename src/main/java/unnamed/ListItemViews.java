/*
 * Holds the title, subtitle, icon, second-icon and edit-icon views of one list item, looked up
 * once by id so callers need not repeat findViewById. Any id the layout lacks leaves that field
 * null.
 */
package unnamed;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyritro.sleep_app.R;

public final class ListItemViews {
   public final ImageView editIcon;
   public final ImageView icon;
   public final ImageView secondIcon;
   public final TextView subtitle;
   public final TextView title;

   public ListItemViews(View view) {
      this.title = view.findViewById(android.R.id.text1);
      this.subtitle = view.findViewById(android.R.id.text2);
      this.icon = view.findViewById(android.R.id.icon1);
      this.secondIcon = view.findViewById(android.R.id.icon2);
      this.editIcon = view.findViewById(R.id.edit_query);
   }
}
