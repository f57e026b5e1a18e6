/*
 * Shows and edits the settings of one pile measurement: reference type and size, file name, bill
 * of lading and container, timber type, assortment, log length, container width and height, volume
 * formula, detector and comment. onCreate reads the measurement and mode from the intent, derives
 * flags from the mode, builds the spinner adapters and fills the form from the measurement, the
 * chosen assortment, the container record or account preferences, in that order of priority.
 * Selection listeners keep assortment, timber type, log length, bill of lading and container
 * consistent, using the last* id fields to skip events caused by code. saveSettings validates
 * every field, writes the values into the measurement, stores last-used values in account
 * preferences and returns the measurement as the activity result; lengths are typed in centimetres
 * and kept in metres.
 */
package ee.almemex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.content.AppComponentHolder;
import app.content.BaseComponentHolder;
import app.content.FormulaRegistry;
import app.database.AssortmentCache;
import detection.DetectorSource;
import app.feature.Feature;
import app.feature.FeatureFlags;
import app.geometry.Choice;
import app.geometry.Label;
import app.geometry.Measurement;
import app.geometry.Reading;
import app.geometry.TimedReading;
import app.geometry.TimedToggle;
import app.geometry.Toggle;
import measure.MeasureIntention;
import app.prefs.PrefsEditorKt;
import app.ui.BaseActivity;
import app.ui2.DialogUtils;
import app.util.ContainerPaths;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.GeometryUtilsKt;
import app.util.RefTypes;
import app.util.Selectable;
import app.util.SharedPrefs;
import app.util.StableIdListAdapter;
import app.util.TrackingEvents;
import app.util.ViewUtils;
import app.util.WoodTypes;

import ee.almeMexContainer.R;
import ee.almemex.db.BolStore;
import ee.almemex.db.ContainerStore;
import ee.almemex.jni.LogDetector;

public class ContainerSettingsActivity extends BaseActivity
{
    /**
     * Held as a field so inner listener classes can reach resources, preferences and dialogs
     * without qualifying the outer instance.
     */
    private Context context = this;
    /**
     * True only when the minimum-diameter feature is on and the mode allows choosing a detector;
     * gates both the detector spinner and the detector id written on save.
     */
    private boolean detectorEnabled;
    /**
     * Non-null after the user picks an assortment; while it carries a timber type or log length, a
     * manual change to those fields clears it again.
     */
    private Choice selectedAssortment;
    /**
     * Timber type id that AssortmentSelectedListener set from code; TimberTypeSelectedListener
     * skips an event with this id so the assortment is not reset by its own change.
     */
    private int lastTimberTypeId = -1;
    /**
     * Set to -1 by clearAssortment so the selection event its setSelection(0) causes is skipped.
     */
    private int lastAssortmentId = -1;
    /**
     * Holds the last bill of lading id handled by BolSelectedListener, not a position; starts at
     * 0.
     */
    private int lastBolPosition;
    private MeasureIntention measureIntention;
    /**
     * False only when the settings open before a new measurement; then values come from
     * assortment, container and preferences instead of the measurement.
     */
    private boolean fromMeasurement;

    private ContainerStore containerRepository;
    private BolStore bolRepository;
    private AssortmentCache assortmentRepository = BaseComponentHolder.getComponent().getAssortmentCache();
    private FormulaRegistry volumeFormulas;

    /**
     * Key of the LogDetector instance; -1 when the intent carries no detection_id.
     */
    private long detectionId;
    private boolean minDiameterDetectionEnabled;
    private boolean showHints;
    /**
     * Lets width, height and log length stay blank: validators then accept an empty field and
     * restoreFormValues leaves the field empty when no default is stored.
     */
    private boolean blankAllowed;
    private boolean saveWithoutMeasuring;
    private boolean editSettingsOnly;
    private boolean measureAgainNew;

    private View refSizeRow;
    private View qrSizeRow;
    private EditText commentField;
    private EditText refSizeField;
    private EditText qrSizeField;
    private EditText pileNameField;
    private EditText widthField;
    private EditText heightField;
    private EditText logLengthField;
    private Spinner refTypeSpinner;
    private Spinner formulaSpinner;
    private Spinner detectorSpinner;
    private Spinner timberTypeSpinner;
    private Spinner assortmentSpinner;
    private Spinner containerSpinner;
    private Spinner bolSpinner;
    /**
     * Bill of lading of the measurement's container, read once in onCreate; BolSelectedListener
     * compares selections against it.
     */
    private int bolId;
    private int containerId;
    /**
     * Starts as the measurement's container and follows ContainerSelectedListener;
     * validateFileName uses it as the folder to check names against.
     */
    private int initialContainerId;
    private ScrollView scrollView;
    private Measurement measurement;
    private PopupWindow popupWindow;

    private StableIdListAdapter<TimedReading> containerAdapter;
    private StableIdListAdapter<Choice> assortmentAdapter;
    private StableIdListAdapter<Label> timberTypeAdapter;
    private StableIdListAdapter<Selectable> refTypeAdapter;
    private StableIdListAdapter<Selectable> formulaAdapter;
    private StableIdListAdapter<Selectable> detectorAdapter;
    private StableIdListAdapter<TimedToggle> bolAdapter;

    /**
     * Visible containers ordered by most recent measurement, plus the measurement's own container
     * if it is hidden; filterContainersByBol narrows this list for the container spinner.
     */
    private List<TimedReading> filteredContainers;

    /**
     * One instance is attached to both the save layout and the save button, so either starts the
     * same validation and save.
     */
    public class SaveClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            saveSettings();
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_container_settings);
        Intent intent = this.getIntent();
        // Without this extra the intention is null, so every mode comparison below is false and
        // the settings behave as for an existing measurement.
        measureIntention = (MeasureIntention) intent.getSerializableExtra("measure_intention");
        boolean editExisting = intent.getBooleanExtra("settings_on_start_of_measurement", false);
        // Example: MEASURE_AFTER_CAPTURE opened with settings_on_start_of_measurement true counts
        // as new; opened without it, it does not.
        boolean newMeasurement = measureIntention == MeasureIntention.SAVE_WITHOUT_MEASURING ||
                (measureIntention == MeasureIntention.MEASURE_AFTER_CAPTURE && editExisting);

        detectionId = this.getIntent().getLongExtra("detection_id", -1);
        minDiameterDetectionEnabled = FeatureFlags.instance.isEnabled(Feature.MINIMUM_DIAMETER_DETECTION);
        measurement = (Measurement) intent.getSerializableExtra("measurement");

        measureAgainNew = measureIntention == MeasureIntention.MEASURE_AGAIN_NEW;
        saveWithoutMeasuring = measureIntention == MeasureIntention.SAVE_WITHOUT_MEASURING;
        editSettingsOnly = measureIntention == MeasureIntention.EDIT_SETTINGS_ONLY;
        // values of the passed measurement are shown unless the settings open before a new measurement
        fromMeasurement = !newMeasurement;

        showHints = DeviceUtils.isPhone(this);
        // measurement.isMeasured() is only reached in edit-settings mode, so the measurement extra
        // must be present for that mode.
        blankAllowed = saveWithoutMeasuring
                || (editSettingsOnly && !measurement.isMeasured());

        // Since && binds tighter than ||, editExisting applies only to the measure-again-new and
        // saved-image modes; for example MEASURE_SAVED_IMAGE without the extra leaves the detector
        // disabled.
        detectorEnabled = minDiameterDetectionEnabled &&
                (newMeasurement ||
                (measureAgainNew || measureIntention == MeasureIntention.MEASURE_SAVED_IMAGE) &&
                editExisting ||
                (editSettingsOnly && !measurement.isMeasured()));

        if(measureIntention == MeasureIntention.SAVE_WITHOUT_MEASURING ||
           measureIntention == MeasureIntention.EDIT_SETTINGS_ONLY)
        {
            TrackingEvents.instance.logMeasureIntention(measureIntention);
        }

        scrollView = findViewById(R.id.scroll);
        this.refTypeSpinner = findViewById(R.id.spn_ref_type);
        this.refSizeField = findViewById(R.id.ed_ref_size);
        this.qrSizeField = findViewById(R.id.ed_qr_size);
        this.pileNameField = findViewById(R.id.ed_pile_name);
        this.widthField = findViewById(R.id.ed_width);
        this.heightField = findViewById(R.id.ed_height);
        this.logLengthField = findViewById(R.id.ed_log_length);
        this.formulaSpinner = findViewById(R.id.spn_formula);
        this.detectorSpinner = findViewById(R.id.spn_detector);
        this.timberTypeSpinner = findViewById(R.id.spn_timber_type);
        this.assortmentSpinner = findViewById(R.id.spn_assortment);
        this.containerSpinner = findViewById(R.id.spn_container);
        this.bolSpinner = findViewById(R.id.spn_bol);
        this.commentField = findViewById(R.id.ed_comment);
        this.refSizeRow = findViewById(R.id.tr_ref_size);
        this.qrSizeRow = findViewById(R.id.tr_qr_size);
        TextView refTypeTextLabel = findViewById(R.id.text_ref_type);
        TextView qrSizeLabel = findViewById(R.id.text_qr_size);
        TextView messageTextView = findViewById(R.id.txt_saving_measurement);

        // Runs after detectionId is read, because the detector instance is looked up by that id.
        startLogDetectionIfRequired();

        containerRepository = AppComponentHolder.getComponent().getContainerStore();
        bolRepository = AppComponentHolder.getComponent().getBolStore();
        volumeFormulas = BaseComponentHolder.getComponent().getFormulaRegistry();

        containerId = measurement.getContainerId();
        initialContainerId = containerId;
        // The bill of lading comes from the container record, not from the measurement;
        // containerRepository must be set just above.
        bolId = containerRepository.get(containerId).getBillOfLadingId();

        int detectorVisibility = minDiameterDetectionEnabled ? View.VISIBLE : View.GONE;
        findViewById(R.id.tr_detector).setVisibility(detectorVisibility);
        // The detector row is shown whenever the feature is on, but can only be changed in the
        // modes chosen by detectorEnabled.
        detectorSpinner.setEnabled(detectorEnabled);

        // Adapters must exist before restoreFormValues, which maps stored ids to spinner positions
        // through them.
        setupAdapters();
        restoreFormValues();

        // Runs after restoreFormValues but before FileNameWatcher is attached, so setting the name
        // does not validate it yet.
        initFileName();

        if(saveWithoutMeasuring)
        {
            messageTextView.setText(R.string.save);
        }
        else if(editSettingsOnly)
        {
            messageTextView.setText(R.string.edit_existing);
        }
        else
        {
            messageTextView.setText(R.string.step1_container_settings);
        }

        if(showHints)
        {
            refSizeField.setHint(getString(R.string.reference_size));
            qrSizeField.setHint(getString(R.string.qr_size));
            widthField.setHint(R.string.width);
            heightField.setHint(R.string.height);
            widthField.setHint(R.string.width);
            logLengthField.setHint(R.string.log_length);
            commentField.setHint(R.string.comment);
        }

        // Comparing with isMeasured means a pile saved without measuring can still switch
        // reference type.
        if(editSettingsOnly && measurement.isMeasured())//reference type can't be changed for an already measured pile
        {
            refTypeTextLabel.setTextColor(context.getResources().getColor(R.color.gray));
            refTypeSpinner.setEnabled(false);
        }

        //shows a help popup when the QR size label is touched
        qrSizeLabel.setOnTouchListener(new HelpPopupTouchListener(qrSizeLabel, getString(R.string.hint_qr_size)));

        // Listeners are attached after the form is filled; spinner selections made from code are
        // still reported once the spinners are laid out, which the last* id checks in the
        // listeners allow for.
        refTypeSpinner.setOnItemSelectedListener(new RefTypeSelectedListener());
        timberTypeSpinner.setOnItemSelectedListener(new TimberTypeSelectedListener());
        assortmentSpinner.setOnItemSelectedListener(new AssortmentSelectedListener());
        logLengthField.addTextChangedListener(new LogLengthWatcher());

        bolSpinner.setOnItemSelectedListener(new BolSelectedListener());

        detectorSpinner.setOnItemSelectedListener(new DetectorSelectedListener());

        containerSpinner.setOnItemSelectedListener(new ContainerSelectedListener());

        pileNameField.addTextChangedListener(new FileNameWatcher());

        findViewById(R.id.layout_save).setOnClickListener(new SaveClickListener());

        findViewById(R.id.btn_save).setOnClickListener(new SaveClickListener());
    }

    /**
     * Fills every field by priority: the measurement when fromMeasurement or when it holds the
     * value, then the bill's or selected assortment's values, then the last values saved in
     * account preferences, then fixed defaults.
     */
    private void restoreFormValues()
    {
        SharedPreferences sharedPreferences = SharedPrefs.getAccountPrefs(context);
        // US locale keeps a dot as decimal separator, matching what Double.parseDouble in the
        // validators expects.
        DecimalFormat formatter = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
        int refType;
        if(measurement.getRefType() != null)
        {
            refType = measurement.getRefType();
        }
        else
        {
            refType = sharedPreferences.getInt("last_used_ref_type", RefTypes.RT_REFERENCE_OBJECT);
        }

        refTypeSpinner.setSelection(refTypeAdapter.getPositionForId(refType));
        // Shows only the size row that belongs to the chosen reference type before filling it.
        updateRefFieldVisibility(refType);

        // Sizes are kept in metres and shown in whole centimetres: a reference size of 1.5 m
        // appears as 150.
        if(refType == RefTypes.RT_REFERENCE_OBJECT)
        {
            double refSize;
            boolean refSizeKnown;
            if(measurement.getRefSize() != null)
            {
                refSize = measurement.getRefSize();
                refSizeKnown = true;
            }
            else
            {
                // The 0 default is never shown; contains() decides whether a saved size exists, so
                // a missing key leaves the field empty.
                refSize = sharedPreferences.getFloat("lastUsedRefSize", 0);
                refSizeKnown = sharedPreferences.contains("lastUsedRefSize");
            }

            if(refSizeKnown)
            {
                formatter.applyPattern("0");
                refSizeField.setText(formatter.format(refSize * 100d));
            }
        }

        if(refType == RefTypes.RT_QR_CODE)
        {
            double qrSizeM;
            boolean qrSizeKnown;
            if(measurement.getQrSizeReal() != null)
            {
                qrSizeM = measurement.getQrSizeReal();
                qrSizeKnown = true;
            }
            else
            {
                // The saved float is rounded to four decimals before scaling, e.g. 0.12345 m
                // becomes 0.1235 m.
                qrSizeM = GeometryUtilsKt.roundTo(sharedPreferences.getFloat("last_used_qr_size", 0), 4);
                qrSizeKnown = sharedPreferences.contains("last_used_qr_size");
            }

            if(qrSizeKnown)
            {
                formatter.applyPattern("");
                qrSizeField.setText(formatter.format(qrSizeM * 100d));
            }
        }

        // Selects the measurement's bill, limits the container list to that bill, then selects the
        // measurement's container within it.
        this.bolSpinner.setSelection(bolAdapter.getPositionForId(bolId));
        containerAdapter.setItems(filterContainersByBol(bolId));
        containerSpinner.setSelection(containerAdapter.getPositionForBoxedId(containerId));

        Toggle bol = bolRepository.get(bolId);
        Integer assortmentKey;
        // Assortment priority: the measurement's value, else the bill's assortment, else the last
        // used one; null leaves no assortment chosen.
        if(fromMeasurement)
        {
            assortmentKey = measurement.getAssortmentId();
        }
        else if(bol.getAssortmentId() != null)
        {
            assortmentKey = bol.getAssortmentId();
        }
        else if(sharedPreferences.contains("assortment"))
        {
            assortmentKey = SharedPrefs.getAccountPrefs(context).getInt("assortment", 1);
        }
        else
        {
            assortmentKey = null;
        }

        ViewUtils.setSpinnerSelection(assortmentSpinner, assortmentKey);

        int timberType;
        // A measurement without timber type falls back to type id 1.
        if(fromMeasurement)
        {
            Integer timberTypeInRepo = measurement.getTimberType();
            timberType = timberTypeInRepo != null ? timberTypeInRepo : 1;
        }
        else if(selectedAssortment != null && selectedAssortment.getTimberType() != null)
        {
            timberType = selectedAssortment.getTimberType();
        }
        else
        {
            timberType = SharedPrefs.getAccountPrefs(context).getInt("timberType", 1);
        }

        ViewUtils.setSpinnerSelection(timberTypeSpinner, timberType);

        formatter.applyPattern("0");

        // Example: a stored log length of 4.2 m shows as 420; without any stored value and with
        // blanks allowed the field stays empty, otherwise the saved or 2.5 m default shows as 250.
        if(fromMeasurement)
        {
            Double lengthInRepo = measurement.getLogLength();
            if(lengthInRepo != null)
            {
                logLengthField.setText(formatter.format(lengthInRepo * 100d));
            }
        }
        else if(selectedAssortment != null && selectedAssortment.getLogLength() != null)
        {
            float logLength = selectedAssortment.getLogLength();
            logLengthField.setText(formatter.format(logLength * 100f));
        }
        else if(!sharedPreferences.contains("lastUsedLogLength") && blankAllowed)
        {
            //dont change
        }
        else //default value
        {
            logLengthField.setText(formatter.format(sharedPreferences.getFloat("lastUsedLogLength", 2.5f) * 100f));
        }

        // Looked up by the measurement's container, used when not taking width and height from the
        // measurement.
        Reading container = containerRepository.get(containerId);

        formatter.applyPattern("0");
        float width;
        if(fromMeasurement)
        {
            if(measurement.getWidth() != null)
            {
                width = measurement.getWidth().floatValue() * 100f;
                widthField.setText(formatter.format(width));
            }
        }
        else
        {
            // A container's width and height are in metres. Zero or null counts as unknown.
            if(container.getWidth() != null && container.getWidth() != 0)
            {
                // Rounded, not truncated: 2.352 m becomes 235 cm.
                width = (int) Math.round(container.getWidth()*100d);
                widthField.setText(Integer.toString((int) width));
            }
            else if(!sharedPreferences.contains("container_width") && blankAllowed)
            {
                //dont change
            }
            else //default value
            {
                // Without a container size or saved value the default 2.37 m shows as 237.
                width = sharedPreferences.getFloat("container_width", 2.37f) * 100f;
                widthField.setText(formatter.format(width));
            }
        }

        float height;
        formatter.applyPattern("0");
        if(fromMeasurement)
        {
            if(measurement.getHeight() != null)
            {
                height = measurement.getHeight().floatValue() * 100f;
                heightField.setText(formatter.format(height));
            }
        }
        else
        {
            if(container.getHeight() != null && container.getHeight() != 0)
            {
                height = (int) Math.round(container.getHeight()*100d);
                this.heightField.setText(Integer.toString((int) height));
            }
            else if(!sharedPreferences.contains("container_height") && blankAllowed)
            {
                // - don't change
            }
            else //default value
            {
                // Default 2.4 m shows as 240.
                height = sharedPreferences.getFloat("container_height", 2.4f) * 100f;
                heightField.setText(formatter.format(height));
            }
        }

        int formulaId;
        // A new measurement always starts from the last used formula, id 1 if none was saved.
        if(fromMeasurement && measurement.getFormula() != null)
        {
            formulaId = measurement.getFormula();
        }
        else
        {
            formulaId = SharedPrefs.getAccountPrefs(context).getInt("volumeFormula", 1);
        }

        this.formulaSpinner.setSelection(formulaAdapter.getPositionForId(formulaId));

        int detectorId;
        if(fromMeasurement && measurement.getDetectorId() != null)
        {
            detectorId = measurement.getDetectorId();
        }
        else
        {
            // Detector id 0 when none was saved; DetectorSelectedListener turns narrow detection
            // on only for id 1.
            detectorId = sharedPreferences.getInt("detector", 0);
        }

        ViewUtils.setSpinnerSelection(detectorSpinner, detectorId);

        commentField.setText(measurement.getComment());
    }

    /**
     * The path is built from the selected container's id. The name must be non-empty after
     * trimming, below 120 characters and free of invalid characters. An existing file blocks only
     * a name different from the current picture name or in another container, so keeping the
     * original name and container passes.
     */
    private boolean validateFileName()
    {
        // initialContainerId follows the container spinner, so a name is checked in the folder of
        // the container it will be saved into.
        String path = ContainerPaths.getContainerPathForIndexWithSuffix(context, initialContainerId, measurement.getDrivePath());
        String validName = pileNameField.getText().toString().trim();
        if(validName.length() == 0)
        {
            pileNameField.setError(context.getString(R.string.empty_filename_error));
            pileNameField.requestFocus();
            return false;
        }
        else if(validName.length() >= 120)
        {
            pileNameField.setError(getString(R.string.name_too_long));
            pileNameField.requestFocus();
            return false;
        }
        else if(FileUtils.containsInvalidChars(validName))
        {
            pileNameField.setError(context.getString(R.string.illegal_characters_in_name));
            pileNameField.requestFocus();
            return false;
        }
        else
        {
            // Equal to the current picture name in the same container means the file being
            // edited, which naturally exists.
            boolean isReMeasurement = !validName.equals(measurement.getPictureName()) || initialContainerId != containerId;
            // The file checked combines folder, trimmed name and the measurement's extension, e.g.
            // folder + "Pile 4" + "." + extension.
            File file = new File(path + validName + "." + measurement.getExtension());
            if(isReMeasurement && file.exists())
            {
                pileNameField.setError(context.getString(R.string.file_exists));
                pileNameField.requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * A null id means all bills and returns the shared filteredContainers list itself, not a copy.
     */
    private List<TimedReading> filterContainersByBol(Integer id)
    {
        if(id == null)
        {
            return filteredContainers;
        }

        List<TimedReading> containers = new ArrayList<>();
        for(TimedReading reading: filteredContainers)
        {
            // getBillOfLadingId is compared with equals. A container with a null bill of lading id would throw
            // here.
            if(reading.getBillOfLadingId().equals(id))
            {
                containers.add(reading);
            }
        }

        return containers;
    }

    /**
     * Converts the centimetre entry to metres, e.g. 240 gives 2.4; allowZero permits a blank
     * field, while a value of 0 is always rejected. On success the value, or null for blank, is
     * written into the measurement.
     */
    private boolean validateHeight(boolean allowZero)
    {
        String enteredValue = heightField.getText().toString();
        String message = null;
        Double height = null;
        if(enteredValue.length() != 0)
        {
            try
            {
                height = Double.parseDouble(enteredValue) / 100d;
            }
            catch(NumberFormatException ex)
            {
                message = getString(R.string.invalid_value);
            }
        }

        if(message == null)
        {
            if(height == null && !allowZero)
            {
                message = getString(R.string.cannot_be_blank);
            }
            else if(height != null && height == 0)
            {
                message = getString(R.string.cannot_be_zero);
            }
        }

        if(message != null)
        {
            heightField.setError(message);
            heightField.requestFocus();
            return false;
        }
        else
        {
            measurement.setHeight(height);
            return true;
        }
    }

    /**
     * Same rules as validateHeight for the log length: 420 gives 4.2 m, blank is accepted only
     * with allowZero, zero never.
     */
    private boolean validateLogLength(boolean allowZero)
    {
        String enteredValue = logLengthField.getText().toString();
        String message = null;
        Double logLength = null;
        if(enteredValue.length() != 0)
        {
            try
            {
                logLength = Double.parseDouble(enteredValue) / 100d;
            }
            catch(NumberFormatException ex)
            {
                message = getString(R.string.invalid_value);
            }
        }

        if(message == null)
        {
            if(logLength == null && !allowZero)
            {
                message = getString(R.string.cannot_be_blank);
            }
            else if(logLength != null && logLength == 0)
            {
                message = getString(R.string.cannot_be_zero);
            }
        }

        if(message != null)
        {
            logLengthField.setError(message);
            logLengthField.requestFocus();
            return false;
        }
        else
        {
            measurement.setLogLength(logLength);
            return true;
        }
    }

    /**
     * Accepts a comma as decimal separator, so 12,5 becomes 0.125 m; a blank field also clears the
     * measurement's QR size.
     */
    private boolean validateQrSize()
    {
        String enteredValue = qrSizeField.getText().toString().replace(",", ".");

        if(enteredValue.length() == 0)
        {
            qrSizeField.setError(context.getString(R.string.cannot_be_blank));
            qrSizeField.requestFocus();
            measurement.setQrSizeReal(null);
            return false;
        }

        double readValue;
        try
        {
            readValue = Double.parseDouble(enteredValue);
            readValue = readValue / 100;
            measurement.setQrSizeReal(readValue);
            return true;
        }
        catch(Exception ex)
        {
            qrSizeField.setError(context.getString(R.string.invalid_value));
            qrSizeField.requestFocus();
            return false;
        }
    }

    /**
     * Converts centimetres to metres and rejects anything below 1 m: 95 gives 0.95 and is refused,
     * 100 passes.
     */
    private boolean validateRefSize()
    {
        String enteredValue = refSizeField.getText().toString();
        if(enteredValue.length() == 0 || enteredValue.equals(""))
        {
            refSizeField.setError(context.getString(R.string.cannot_be_blank));
            refSizeField.requestFocus();
            measurement.setRefSize(null);
            return false;
        }
        else
        {
            double readValue = Double.parseDouble(enteredValue);
            readValue = readValue / 100;

            //reference object must be at least 1 m
            if(readValue < 1)
            {
                refSizeField.setError(getString(R.string.lower_than_100cm_warning));
                refSizeField.requestFocus();
                measurement.setRefSize(null);
                return false;
            }

            measurement.setRefSize(readValue);
            return true;
        }
    }

    /**
     * Same rules as validateHeight for the width: 237 gives 2.37 m.
     */
    private boolean validateWidth(boolean allowZero)
    {
        String enteredValue = widthField.getText().toString();
        String message = null;
        Double width = null;
        if(enteredValue.length() != 0)
        {
            try
            {
                width = Double.parseDouble(enteredValue) / 100d;
            }
            catch(NumberFormatException ex)
            {
                message = getString(R.string.invalid_value);
            }
        }

        if(message == null)
        {
            if(width == null && !allowZero)
            {
                message = getString(R.string.cannot_be_blank);
            }
            else if(width != null && width == 0)
            {
                message = getString(R.string.cannot_be_zero);
            }
        }

        if(message != null)
        {
            widthField.setError(message);
            widthField.requestFocus();
            return false;
        }
        else
        {
            measurement.setWidth(width);
            return true;
        }
    }

    /**
     * Validates the name on every edit so errors show while typing; the boolean result is ignored
     * here and checked again on save.
     */
    class FileNameWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {
            validateFileName();
        }
    }

    /**
     * Finds a free name in the measurement's own container folder. A name ending in " - N" gets
     * the next number with no existing file, e.g. "Pile - 3" becomes "Pile - 4" or higher; any
     * other name gets " - 2", " - 3" and so on.
     */
    private String generateNextFileName()
    {
        String path = ContainerPaths.getContainerPathForIndexWithSuffix(context, measurement.getContainerId(), measurement.getDrivePath());
        String fileName = measurement.getPictureName();
        // Reluctant digits with $ still capture the whole trailing number, so "Pile - 13" yields
        // 13.
        Pattern pattern = Pattern.compile(".+? - (\\d+?)$");
        Matcher matcher = pattern.matcher(fileName);
        if(matcher.matches())
        {
            int number = Integer.parseInt(matcher.group(1)) + 1;
            while(new File(path + fileName.replaceFirst("(\\d+?)$", String.valueOf(number)) + "." + measurement.getExtension()).exists())
            {
                number++;
            }

            return fileName.replaceFirst("(\\d+?)$", String.valueOf(number));
        }

        int number = 2;
        while(new File(path + fileName + " - " + number + "." + measurement.getExtension()).exists())
        {
            number++;
        }

        return fileName + " - " + number;
    }

    /**
     * Clears reference coordinates, sizes and computed results, used when the selected reference
     * type needs neither a reference object nor a QR size.
     */
    private void resetMeasurement()
    {
        measurement.setAverageDiameter(null);
        measurement.setVolume(null);
        measurement.setCoef(null);
        measurement.setReferenceX1(null);
        measurement.setReferenceX2(null);
        measurement.setReferenceY1(null);
        measurement.setReferenceY2(null);
        measurement.setRefSize(null);
        measurement.setQrSizePx(null);
        measurement.setQrSizeReal(null);
    }

    /**
     * Builds one adapter per spinner; only the assortment and bill adapters are built with the
     * flag that adds a leading entry, which the listeners treat as id -1.
     */
    private void setupAdapters()
    {
        List<Selectable> refTypes = RefTypes.getRefTypeItems(context);
        this.refTypeAdapter = new StableIdListAdapter<>(context, false, refTypes, R.layout.widget_spinner_item_default, R.layout.widget_spinner_dropdown_item_default);
        this.refTypeSpinner.setAdapter(refTypeAdapter);

        List<Label> timberTypes = WoodTypes.woodTypeList(context);
        this.timberTypeAdapter = new StableIdListAdapter<>(context, false, timberTypes, R.layout.widget_spinner_item_default, R.layout.widget_spinner_dropdown_item_default);
        this.timberTypeSpinner.setAdapter(timberTypeAdapter);

        List<Choice> assortments = assortmentRepository.getAssortments();
        this.assortmentAdapter = new StableIdListAdapter<>(context, true, assortments, R.layout.widget_spinner_item_default, R.layout.widget_spinner_dropdown_item_default);
        this.assortmentSpinner.setAdapter(assortmentAdapter);

        this.filteredContainers = containerRepository.getContainersSorted(ContainerStore.ContainerVisibilityFilter.IS_VISIBLE, ContainerStore.ContainerSortKey.MOST_RECENT_MEASUREMENT);
        boolean found = false;
        for(TimedReading reading: filteredContainers)
        {
            if(reading.getId() == containerId)
            {
                found = true;
                break;
            }
        }

        // The measurement's container is put first when it is hidden, so the spinner can still
        // select it.
        if(!found)
        {
            this.filteredContainers.add(0, containerRepository.get(containerId));
        }

        this.containerAdapter = new StableIdListAdapter<>(context, false, filteredContainers, R.layout.widget_spinner_item_default, R.layout.widget_spinner_dropdown_item_default);
        this.containerSpinner.setAdapter(containerAdapter);


        List<TimedToggle> bols = bolRepository.getBolsSorted(BolStore.BolVisibilityFilter.IS_VISIBLE, BolStore.BolSortKey.MOST_RECENT_MEASUREMENT);

        found = false;
        for(TimedToggle bol: bols)
        {
            if(bol.getId() == bolId)
            {
                found = true;
                break;
            }
        }

        // Likewise the measurement's bill is kept selectable even when hidden.
        if(!found)
        {
            bols.add(0, bolRepository.get(bolId));
        }

        this.bolAdapter = new StableIdListAdapter<>(context, true, bols, R.layout.widget_spinner_item_default, R.layout.widget_spinner_dropdown_item_default);
        // The header entry of the bill spinner means all bills and shows every container.
        bolAdapter.setHeaderText(getString(R.string.all));
        this.bolSpinner.setAdapter(bolAdapter);

        List<Selectable> formulas = this.volumeFormulas.getAvailableFormulas(context);

        formulaAdapter = new StableIdListAdapter<>(context, false, formulas, R.layout.widget_spinner_item_default, R.layout.widget_spinner_dropdown_item_default);
        this.formulaSpinner.setAdapter(formulaAdapter);

        List<Selectable> detectors = DetectorSource.getDetectors(context);
        detectorAdapter = new StableIdListAdapter<>(context, false, detectors, R.layout.widget_spinner_item_default, R.layout.widget_spinner_dropdown_item_default);
        this.detectorSpinner.setAdapter(detectorAdapter);

    }

    /**
     * Reacts only while the field has focus, so text set from code by an assortment or
     * restoreFormValues does not clear the assortment.
     */
    class LogLengthWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if(!logLengthField.hasFocus())
            {
                return;
            }

            // Typing a length different from the assortment's makes the assortment no longer
            // apply, so it is cleared with a notice.
            if(selectedAssortment != null && selectedAssortment.getLogLength() != null)
            {
                resetAssortment(logLengthField);
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    }

    class AssortmentSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Skip the event when the assortment selection was reset from code.
            if(id == lastAssortmentId)
            {
                return;
            }

            // Moves focus off the text fields so the following setText on log length is not taken
            // as typing by LogLengthWatcher.
            scrollView.requestFocus();
            ViewUtils.hideKeyboard(ContainerSettingsActivity.this);

            //id -1 means no assortment is selected
            if(id == -1)
            {
                return;
            }

            Choice assortment = (Choice) assortmentSpinner.getSelectedItem();
            selectedAssortment = assortment;
            // An assortment without timber type resets the timber type to the first entry.
            if(assortment.getTimberType() == null)
            {
                lastTimberTypeId = -1;
                timberTypeSpinner.setSelection(0);
            }
            else
            {
                // Recorded before setSelection so TimberTypeSelectedListener ignores the event
                // this causes.
                lastTimberTypeId = assortment.getTimberType();
                timberTypeSpinner.setSelection(timberTypeAdapter.getPositionForId(assortment.getTimberType()));
            }

            if(assortment.getLogLength() != null)
            {
                // The log length is in metres, shown in centimetres. Rounded, since a
                // cast would truncate 4.2 m (419.99997) to 419.
                int value = Math.round(assortment.getLogLength() * 100f);
                logLengthField.setText(String.valueOf(value));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    class TimberTypeSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Skip the event when the timber type was set from the selected assortment.
            if(id == lastTimberTypeId)
            {
                return;
            }

            //if assortment is also selected, clear assortment
            if(selectedAssortment != null && selectedAssortment.getTimberType() != null)
            {
                // Only an assortment that dictated the timber type is cleared; one without timber
                // type stays selected.
                resetAssortment(view);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    class RefTypeSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // The spinner item id is the reference type, so the matching size row appears.
            updateRefFieldVisibility((int) id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    /**
     * lastAssortmentId must be set before setSelection(0), whose event AssortmentSelectedListener
     * then skips; selectedAssortment is cleared so later edits no longer trigger resets.
     */
    private void clearAssortment()
    {
        lastAssortmentId = -1;
        assortmentSpinner.setSelection(0);
        selectedAssortment = null;
    }

    /**
     * The popup is kept in a field so onPause can dismiss it; it closes by itself after 3200 ms.
     */
    private void resetAssortment(View view)
    {
        clearAssortment();

        String message = context.getString(R.string.assortment_reset);
        popupWindow = DialogUtils.createPopup(this.context, message);
        DialogUtils.showPopupAutoDismiss(popupWindow, view, 3200);
    }

    class BolSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // When item is changed programmatically, the selection event will sometimes trigger
            // so to avoid extra work and ux glitches, the listener is setting the id of the currently selected
            // item in a member variable will be checked to see if the event was triggered from code
            // or by an actual user action.
            if(id == lastBolPosition)
            {
                return;
            }

            lastBolPosition = (int) id;

            // Id -1 is the all-bills header, turned into null so filterContainersByBol returns
            // every container.
            Integer bol = id != -1 ? (int) id : null;
            List<TimedReading> containers = filterContainersByBol(bol);
            containerAdapter.setItems(containers);
            containerAdapter.notifyDataSetChanged();

            // Returning to the measurement's own bill or to all restores the original container;
            // another bill selects its first container.
            if(id == bolId || id == -1)
            {
                containerSpinner.setSelection(containerAdapter.getPositionForBoxedId(containerId));
            }
            else if(containerAdapter.getCount() > 0)
            {
                // A bill without containers leaves the list empty; saving then shows no_containers_alert.
                containerSpinner.setSelection(0);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    /**
     * Compares against initialContainerId rather than the measurement's container, so re-selecting
     * the current container changes nothing.
     */
    class ContainerSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            boolean containerIdChanged = initialContainerId != (int) id;
            if(containerIdChanged)
            {
                // Clearing the name makes FileNameWatcher flag it as empty until a name for the
                // new container is typed.
                pileNameField.setText("");
                initialContainerId = (int) id;
                int width;
                int height;
                Reading reading = containerRepository.get((int) id);
                // Width and height are replaced only when the new container knows them, e.g. 2.352
                // m shows as 235; otherwise the typed values stay.
                if(reading.getWidth() != null && reading.getWidth() != 0)
                {
                    width = (int) Math.round(reading.getWidth()*100d);
                    widthField.setText(Integer.toString(width));
                }

                if(reading.getHeight() != null && reading.getHeight() != 0)
                {
                    height = (int) Math.round(reading.getHeight()*100d);
                    heightField.setText(Integer.toString(height));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    private class DetectorSelectedListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Changes the shared detector only when detection is on and the mode allows choosing;
            // id 1 enables narrow detection, any other id disables it.
            if(minDiameterDetectionEnabled && detectorEnabled)
            {
                LogDetector.getInstance(detectionId).setNarrowEnabled(id == 1);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    /**
     * All validators run even after one fails, so every faulty field shows its error; each passing
     * validator has already written its value into the measurement even when saving stops later.
     */
    private void saveSettings()
    {
        boolean hasErrors = false;
        int refType = (int) refTypeSpinner.getSelectedItemId();
        switch(refType)
        {
            case 0: if(!validateRefSize()) hasErrors = true; break;
            // This reference type needs no size, so the old reference data and computed results
            // are cleared instead of validated.
            case 1: resetMeasurement(); break;
            case 2: if(!validateQrSize()) hasErrors = true; break;
            default: throw new IllegalStateException("Illegal ref type: " + refTypeSpinner.getSelectedItemId());
        }

        if(!validateFileName()) hasErrors = true;
        if(!validateLogLength(blankAllowed)) hasErrors = true;
        if(!validateWidth(blankAllowed)) hasErrors = true;
        if(!validateHeight(blankAllowed)) hasErrors = true;

        if(hasErrors)
        {
            return;
        }

        int formulaId = (int) formulaSpinner.getSelectedItemId();
        int speciesId = (int) timberTypeSpinner.getSelectedItemId();

        // Some volume formulas accept only certain timber types; an invalid pair is refused before
        // anything is stored.
        if(!volumeFormulas.getFormula(formulaId).isSpeciesAllowed(speciesId))
        {
            String message = getString(R.string.invalid_formula_and_tree_species_combination);
            DialogUtils.showSimpleDialog(context, message, true).show();
            return;
        }

        int narrowStemDetectionId = (int) detectorSpinner.getSelectedItemId();

        // An empty container list, for example after picking a bill without containers, blocks
        // saving.
        if(containerAdapter.getCount() == 0)
        {
            DialogUtils.showMessageDialog(context, R.string.no_containers_alert, true).show();
            return;
        }
        else
        {
            measurement.setFormula(formulaId);
            if(detectorEnabled)
            {
                measurement.setDetectorId(narrowStemDetectionId);
            }
            else
            {
                // When the detector cannot be chosen, an existing detector id is kept and only a
                // missing one becomes 0, so the preference write below always has a value.
                if(measurement.getDetectorId() == null)
                {
                    measurement.setDetectorId(0);
                }
            }

            measurement.setTimberType(speciesId);
            int assortmentId = (int) this.assortmentSpinner.getSelectedItemId();
            // Id -1 is the no-assortment entry, saved as null.
            Integer assortmentKey = assortmentId != -1 ? assortmentId : null;
            measurement.setAssortmentId(assortmentKey);

            String comment = this.commentField.getText().toString().trim();
            if(comment.isEmpty())
            {
                comment = null;
            }

            measurement.setComment(comment);

            // Maps reference type ids 0, 1, 2 to measurement types 1, 2, 3.
            switch((int) refTypeSpinner.getSelectedItemId())
            {
                case 0: measurement.setType(1); break;
                case 1: measurement.setType(2); break;
                case 2: measurement.setType(3); break;
                default: throw new IllegalStateException("Illegal ref type: " + refTypeSpinner.getSelectedItemId());
            }

            measurement.setRefType((int) refTypeSpinner.getSelectedItemId());

            measurement.setPictureName(pileNameField.getText().toString().trim());
            // The selected container may differ from the one the measurement arrived with; the
            // name check used the selected one.
            measurement.setContainerId((int) containerSpinner.getSelectedItemId());
            // Saves the last used values so the next new measurement starts from them in
            // restoreFormValues; apply() writes in the background.
            SharedPreferences.Editor editor = SharedPrefs.getAccountPrefs(context).edit();
            editor.putInt("last_used_ref_type", measurement.getRefType());
            editor.putInt("volumeFormula", measurement.getFormula());
            editor.putInt("detector", measurement.getDetectorId());

            if(measurement.isRefTypeObject())
            {
                float refSize = measurement.getRefSize().floatValue();
                editor.putFloat("lastUsedRefSize", refSize);
            }

            if(measurement.isRefTypeQr())
            {
                float qrSize = measurement.getQrSizeReal().floatValue();
                editor.putFloat("last_used_qr_size", qrSize);
            }

            PrefsEditorKt.putOptionalInt(editor, "assortment", measurement.getAssortmentId());
            PrefsEditorKt.putOptionalInt(editor, "timberType", measurement.getTimberType());
            PrefsEditorKt.putOptionalFloat(editor, "container_width", measurement.getWidth());
            PrefsEditorKt.putOptionalFloat(editor, "container_height", measurement.getHeight());
            PrefsEditorKt.putOptionalFloat(editor, "lastUsedLogLength", measurement.getLogLength());
            editor.apply();
        }

        // The caller receives the updated measurement with settings_completed set.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("settings_completed", true);
        returnIntent.putExtra("measurement", measurement);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void initFileName()
    {
        //When measuring again as new, the next free file name is generated.
        //Otherwise the current picture name is kept.
        String filename = measureAgainNew
                ? generateNextFileName()
                : measurement.getPictureName();

        pileNameField.setText(filename);
    }

    private void startLogDetectionIfRequired()
    {
        // Starts detection only when the caller asks and the detector for this detectionId is not
        // already running.
        boolean requiresLogDetection = getIntent().getBooleanExtra("requires_log_detection", false);
        if(requiresLogDetection)
        {
            LogDetector logDetector = LogDetector.getInstance(detectionId);
            if(!logDetector.isActive())
            {
                logDetector.startDetection();
            }
        }
    }

    /**
     * Shows a help text next to a label when it is touched.
     */
    private class HelpPopupTouchListener implements View.OnTouchListener
    {
        private TextView anchorView;
        private String helpText;

        public HelpPopupTouchListener(TextView anchorView, String helpText)
        {
            this.anchorView = anchorView;
            this.helpText = helpText;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // A new popup is inflated on every touch, placed to the right of the label by
                    // offsetting by its width.
                    LayoutInflater layoutInflater = (LayoutInflater) ContainerSettingsActivity.this.context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    View view = layoutInflater.inflate(R.layout.widget_popup_text, null);
                    PopupWindow popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    TextView content = view.findViewById(R.id.text_help_content);
                    content.setText(helpText);
                    Drawable drawable = getResources().getDrawable(R.drawable.default_popup_bgd);
                    popupWindow.setBackgroundDrawable(drawable);
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.showAsDropDown(anchorView, anchorView.getWidth(), 0);
                    break;
                }
            }

            // Returning false leaves the touch unconsumed, so the label handles it as usual.
            return false;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Only the assortment-reset popup is tracked; help popups are local to
        // HelpPopupTouchListener and not dismissed here.
        if(popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * At most one size row is shown: the reference-size row for a reference object, the QR-size
     * row for a QR code, neither for other types.
     */
    private void updateRefFieldVisibility(int refType)
    {
        refSizeRow.setVisibility(refType == RefTypes.RT_REFERENCE_OBJECT ? View.VISIBLE : View.GONE);
        qrSizeRow.setVisibility(refType == RefTypes.RT_QR_CODE ? View.VISIBLE : View.GONE);
    }
}
