/*
 * Binds the views of the add-containers dialog layout: an add button, a text field for a new bol
 * name, a layout for container names, and two spinners. bind looks up each required child by id
 * and throws if any is missing. inflate creates the layout and then hands it to bind, so both
 * paths return the same kind of fully bound object.
 */
package ui.containers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import ee.almeMexContainer.R;
import androidx.viewbinding.ViewBindings;

public final class DialogAddContainersBinding {
    private final LinearLayout rootView;

    public final Button buttonAdd;

    public final EditText editTextNewBolName;

    public final LinearLayout layoutContainerNames;

    public final Spinner spinnerBolSelectionMode;

    public final Spinner spinnerExistingBol;

    private DialogAddContainersBinding(LinearLayout rootView, Button buttonAdd, EditText editTextNewBolName, LinearLayout layoutContainerNames, LinearLayout root, Spinner spinnerBolSelectionMode, Spinner spinnerExistingBol) {
        this.rootView = rootView;
        this.buttonAdd = buttonAdd;
        this.editTextNewBolName = editTextNewBolName;
        this.layoutContainerNames = layoutContainerNames;
        this.spinnerBolSelectionMode = spinnerBolSelectionMode;
        this.spinnerExistingBol = spinnerExistingBol;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * id is updated before each lookup, and lookups stop at the first missing view, so the error
     * names that view's resource. The root itself is cast to LinearLayout, so a root of another
     * type throws ClassCastException.
     */
    public static DialogAddContainersBinding bind(View rootView) {
        int id = R.id.button_add;
        Button buttonAdd = ViewBindings.findChildViewById(rootView, R.id.button_add);
        if (buttonAdd != null) {
            id = R.id.edittext_new_bol_name;
            EditText editTextNewBolName = ViewBindings.findChildViewById(rootView, R.id.edittext_new_bol_name);
            if (editTextNewBolName != null) {
                id = R.id.layout_container_names;
                LinearLayout layoutContainerNames = ViewBindings.findChildViewById(rootView, R.id.layout_container_names);
                if (layoutContainerNames != null) {
                    LinearLayout root = (LinearLayout) rootView;
                    id = R.id.spinner_bol_selection_mode;
                    Spinner spinnerBolSelectionMode = ViewBindings.findChildViewById(rootView, R.id.spinner_bol_selection_mode);
                    if (spinnerBolSelectionMode != null) {
                        id = R.id.spinner_existing_bol;
                        Spinner spinnerExistingBol = ViewBindings.findChildViewById(rootView, R.id.spinner_existing_bol);
                        if (spinnerExistingBol != null) {
                            return new DialogAddContainersBinding(root, buttonAdd, editTextNewBolName, layoutContainerNames, root, spinnerBolSelectionMode, spinnerExistingBol);
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static DialogAddContainersBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching and then adds the view itself, so the inflated root is
        // returned and bound rather than the parent. parent must be non-null when attachToParent
        // is true.
        View root = inflater.inflate(R.layout.dialog_add_containers, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
