/*
 * Keeps the list of activities that can handle an intent, together with a history of which ones
 * were chosen, and ranks the activities by that history. getInstance returns one shared instance
 * per history file and starts a background read the first time. Choosing or making an activity the
 * default appends a weighted record, trims the history, schedules a background write, and re-ranks
 * the list through the sorter callback. Observers registered on this DataSetObservable are
 * notified whenever the list changes. Reads and writes run on one shared single-thread executor,
 * so they run in the order they were submitted.
 */
package quadafen.music.classic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class IntentActivityHistory extends DataSetObservable
{
    /**
     * Guards the instances map in getInstance.
     */
    private static final Object instanceLock = new Object();
    /**
     * Maps each history file name to its single instance, so two instances never read or write the
     * same file.
     */
    private static final Map instances = new HashMap();
    private static final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Guards the activity list, the history and the pending flags.
     */
    final Object lock = new Object();
    final Handler handler;
    final Context context;
    final String historyFile;

    /**
     * WeightedResolveInfo entries for the current intent, in ranked order; index 0 is the default.
     */
    private final List activities = new ArrayList();
    /**
     * ActivityWeight records in the order they were added, oldest first.
     */
    final List historyRecords = new ArrayList();
    private Intent intent;
    private ResultCallback sorter = new ActivityRanker(this, (byte)0);
    /**
     * The most records kept; trimToHistorySize drops the oldest ones beyond this.
     */
    private int historySize = 50;
    private OnChooseActivityListener chooseListener;

    /**
     * readPending and writePending both start true, and getInstance schedules the first read only
     * while both are still true.
     */
    private boolean readPending;
    private boolean historyReadStarted;
    boolean writePending;

    final static String TAG = IntentActivityHistory.class.getSimpleName();

    // Creates an instance of the with the specified
    // context and a filename for where it should
    // persist activity histories. If the file name
    // string is empty, no history file read/write
    // will occur.
    private IntentActivityHistory(Context context, String historyFile)
    {
        // The Handler is created on the thread that calls getInstance.
        handler = new Handler();
        readPending = true;
        historyReadStarted = false;
        writePending = true;
        // The application context is kept so the instance does not hold on to an activity.
        this.context = context.getApplicationContext();
        // "history" becomes "history.xml", while "history.xml" is kept as it is. An empty name
        // stays empty, and no read or write is ever scheduled for it.
        if ( !TextUtils.isEmpty(historyFile) && !historyFile.endsWith(".xml") )
            this.historyFile = historyFile + ".xml";
        else
            this.historyFile = historyFile;
    }

    // Returns a new instance for a given historical record file backing store.
    // Only one instance for a given record file wll ever be created to avoid
    // concurrent read and write to the same file.  Therefore in order to have
    // one instance per backing file please always use this method instead of
    // the constructor.
    public static IntentActivityHistory getInstance(Context context, String historyFile)
    {
        IntentActivityHistory iah;
        synchronized (instanceLock)
        {
            iah = (IntentActivityHistory)instances.get(historyFile);
            if ( iah == null )
            {
                iah = new IntentActivityHistory(context, historyFile);
                instances.put(historyFile, iah);
            }
            synchronized (iah.lock)
            {
                // Both flags are true only until this first read is scheduled, since readPending
                // is cleared here, so later calls for the same file do not read it again.
                if ( iah.readPending && iah.writePending )
                {
                    iah.readPending = false;
                    iah.historyReadStarted = true;
                    if ( !TextUtils.isEmpty(iah.historyFile) )
                        executor.execute( new HistoryReadRunnable(iah, (byte)0) );
                }
            }
        }
        return iah;
    }

    // Adds a new historical record for the specified activity to the backing store.
    private boolean addHistoricalRecord(ActivityWeight historicalRecord)
    {
        boolean historyChanged;
        synchronized (lock)
        {
            // historyReadStarted must already be set, which getInstance does, or the check below
            // throws IllegalStateException after the record has been added.
            historyChanged = historyRecords.add(historicalRecord);
            if ( historyChanged )
            {
                writePending = true;
                // Trimming runs before the write is scheduled, so the write sees at most
                // historySize records.
                trimToHistorySize();
                synchronized (lock)
                {
                    if ( !historyReadStarted )
                        throw new IllegalStateException("No preceding call to #readHistoricalData");
                    if ( writePending )
                    {
                        writePending = false;
                        readPending = true;
                        if ( !TextUtils.isEmpty(historyFile) )
                            executor.execute(new HistoryWriteRunnable(this, (byte)0));
                    }
                }
                // Re-ranks the list with the new record and notifies observers.
                sortActivities();
            }
        }
        return historyChanged;
    }

    final void sortActivities()
    {
        synchronized (lock)
        {
            // With no sorter or no activities there is nothing to rank, and observers are not
            // notified.
            if ( sorter != null && !activities.isEmpty() )
            {
                ResultCallback sorter = this.sorter;
                Intent intent = this.intent;
                // The sorter gets the live activity list and a read-only view of the history.
                sorter.onResult(activities, Collections.unmodifiableList(historyRecords));
                notifyChanged();
            }
        }
    }

    /**
     * Drops the oldest records from the front until at most historySize remain. With 53 records
     * and a size of 50, trimCount is 3 and index 0 is removed three times. This method takes no
     * lock of its own, and its one caller here already holds lock.
     */
    final void trimToHistorySize()
    {
        List historyRecords = this.historyRecords;

        final int recordCount = historyRecords.size();
        final int trimCount = recordCount - historySize;
        if ( trimCount <= 0 )
            return;

        writePending = true;
        for ( int i = 0; i < trimCount; i++ )
            historyRecords.remove(0);
    }

    // Returns the number of activities included in this instance
    public final int getActivityCount()
    {
        synchronized (lock)
        {
            return activities.size();
        }
    }

    // Returns the activity at the specified index as a ResolveInfo.
    public final ResolveInfo getActivity(int index)
    {
        synchronized (lock)
        {
            // An index outside the list makes List.get throw IndexOutOfBoundsException.
            return ( (WeightedResolveInfo)activities.get(index) ).resolveInfo;
        }
    }

    // Returns the index for the provided ResolveInfo, or -1 if not found.
    public final int getActivityIndex(ResolveInfo resolveInfo)
    {
        int index = -1;
        List activities = this.activities;
        int activityCount = activities.size();
        for ( int i = 0; i < activityCount; i++ )
        {
            // Matches by reference, not equals, so only the same ResolveInfo object is found.
            if ( ( (WeightedResolveInfo)activities.get(i) ).resolveInfo != resolveInfo )
                continue;
            index = i;
            break;
        }
        return index;
    }

    public final void setIntent(Intent intent)
    {
        synchronized (lock)
        {
            // Passing the same Intent object again does nothing. Any other intent, including null,
            // rebuilds the list.
            if ( this.intent != intent )
            {
                this.intent = intent;
                activities.clear();
                if ( intent != null )
                {

                    // Every matching activity is added, with query flags 0, and then ranked by
                    // sortActivities.
                    List resolveInfos = context.getPackageManager().queryIntentActivities(intent, 0);
                    final int infoCount = resolveInfos.size();
                    for ( int i = 0; i < infoCount; i++)
                    {
                        ResolveInfo resolveInfo = (ResolveInfo)resolveInfos.get(i);
                        activities.add( new WeightedResolveInfo(this, resolveInfo) );
                    }
                    sortActivities();
                }
                else
                    notifyChanged();
            }
        }
    }

    public final void setOnChooseActivityListener(OnChooseActivityListener listener)
    {
        chooseListener = listener;
    }

    public final Intent chooseActivity(int index)
    {
        WeightedResolveInfo chosenActivity = (WeightedResolveInfo)activities.get(index);
        ComponentName chosenName = new ComponentName(chosenActivity.resolveInfo.activityInfo.packageName, chosenActivity.resolveInfo.activityInfo.name);
        // Returns a copy of the current intent pointed at the chosen component, so the stored
        // intent is left unchanged.
        Intent choiceIntent = new Intent(intent);
        choiceIntent.setComponent(chosenName);
        if ( chooseListener != null )
        {
            Intent permissionIntent = new Intent(choiceIntent);
            // When the listener blocks the choice, null is returned and no history record is
            // added.
            if ( chooseListener.shouldBlockChoice() )
                return null;
        }
        // Each accepted choice is recorded with a weight of 1.0.
        addHistoricalRecord( new ActivityWeight(chosenName, System.currentTimeMillis(), 1.0F) );
        return choiceIntent;
    }

    // Gets the default activity
    public final ResolveInfo getDefaultActivity()
    {
        synchronized (lock)
        {
            // Returns null when no activities are loaded.
            if ( !activities.isEmpty() )
                return ((WeightedResolveInfo)activities.get(0)).resolveInfo;
        }
        return null;
    }

    // Changes the default activity by reordering the activities such that the
    // specified activity is the default and all other ones are ranked accordingly.
    public final void setDefaultActivity(int newDefaultActivityIndex)
    {
        WeightedResolveInfo oldDefaultActivity = (WeightedResolveInfo)activities.get(0);
        WeightedResolveInfo newDefaultActivity = (WeightedResolveInfo)activities.get(newDefaultActivityIndex);
        // For example, an old default weighing 3 and a new one weighing 1 give a record weight of
        // 5 + (3 - 1) = 7.
        float weight = oldDefaultActivity != null ? 5F + (oldDefaultActivity.weight - newDefaultActivity.weight) : 1.0F;
        ComponentName defaultName = new ComponentName(newDefaultActivity.resolveInfo.activityInfo.packageName, newDefaultActivity.resolveInfo.activityInfo.name);
        addHistoricalRecord( new ActivityWeight(defaultName, System.currentTimeMillis(), weight) );
    }
}
