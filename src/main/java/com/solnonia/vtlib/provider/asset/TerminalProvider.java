/*
 * Maps a Terminal model to and from rows of the terminal table. toContentValues starts from the
 * common values built by toValues and adds one column per terminal field, and toTerminal calls
 * readInto and then fills each terminal field from the cursor's current row. The two IModel
 * overrides cast and delegate to these methods so the generic ModelProvider base can use them.
 * Start time is stored as milliseconds of the day and the time zone by its ID, and country and
 * state are written with toString and read back with valueOf on the stored text.
 */
package com.solnonia.vtlib.provider.asset;

import com.solnonia.vtlib.provider.VtProviderContract;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.solnonia.hos.model.IModel;
import com.solnonia.hos.model.impl.Country;
import com.solnonia.hos.model.impl.State;
import com.solnonia.vtlib.model.impl.Terminal;
import com.solnonia.vtlib.provider.VtProviderContract.TerminalTable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;

public final class TerminalProvider extends ModelProvider {
    /**
     * Log tag, used only when a stored time zone ID cannot be parsed.
     */
    private final String tag = TerminalProvider.class.getSimpleName();

    public TerminalProvider(Context context) {
        super(context, TerminalTable.HELPER.getContentUri(), TerminalTable.HELPER.getColumns());
    }

    /**
     * getCountry, getState, getStartTimeOfDay and getTimeZone are dereferenced without checks, so
     * each must be non-null here; a start time of 06:30 is stored as 6.5 × 3,600,000 = 23,400,000.
     */
    public ContentValues toContentValues(Terminal model) {
        ContentValues values = toValues((IModel) model);
        values.put("city", model.getCity());
        values.put("country", model.getCountry().toString());
        // Stored as a Boolean; toTerminal reads it back with getInt and treats any non-zero value
        // as true.
        values.put("main_office", Boolean.valueOf(model.isMainOffice()));
        values.put("name", model.getName());
        values.put("phone_number", model.getPhoneNumber());
        values.put("postal_code", model.getPostalCode());
        values.put("start_time_of_day", Integer.valueOf(model.getStartTimeOfDay().getMillisOfDay()));
        values.put("state", model.getState().toString());
        values.put("street", model.getStreet());
        values.put("terminal_code", model.getTerminalCode());
        values.put("time_zone", model.getTimeZone().getID());
        // NaN coordinates are stored as NULL
        putValue(values, "latitude", Double.isNaN(model.getLatitude()) ? null : Double.valueOf(model.getLatitude()));
        putValue(values, "longitude", !Double.isNaN(model.getLongitude()) ? Double.valueOf(model.getLongitude()) : null);
        putValue(values, "deleted_at", model.getDeletedAt());
        return values;
    }

    /**
     * Reads the cursor's current row without moving the cursor, so the caller must position it
     * first.
     */
    public Terminal toTerminal(Cursor cursor) {
        Terminal terminal = new Terminal();
        readInto(cursor, terminal);
        String city = cursor.getString(cursor.getColumnIndex("city"));
        terminal.setCity(city);
        String countryStr = cursor.getString(cursor.getColumnIndex("country"));
        // valueOf throws if the stored text names no Country constant, which aborts the whole row.
        terminal.setCountry(Country.valueOf(countryStr));
        terminal.setMainOffice(cursor.getInt(cursor.getColumnIndex("main_office")) != 0);
        String name = cursor.getString(cursor.getColumnIndex("name"));
        terminal.setName(name);
        String phoneNumber = cursor.getString(cursor.getColumnIndex("phone_number"));
        terminal.setPhoneNumber(phoneNumber);
        String postalCode = cursor.getString(cursor.getColumnIndex("postal_code"));
        terminal.setPostalCode(postalCode);
        // Reverses the milliseconds-of-day encoding, so a stored 23,400,000 becomes 06:30.
        LocalTime startTimeOfDayMillis = LocalTime.fromMillisOfDay(cursor.getLong(cursor.getColumnIndex("start_time_of_day")));
        terminal.setStartTimeOfDay(startTimeOfDayMillis);
        String stateStr = cursor.getString(cursor.getColumnIndex("state"));
        terminal.setState(State.valueOf(stateStr));
        String street = cursor.getString(cursor.getColumnIndex("street"));
        terminal.setStreet(street);
        String terminalCode = cursor.getString(cursor.getColumnIndex("terminal_code"));
        terminal.setTerminalCode(terminalCode);
        // An unknown time zone ID is only logged, so the rest of the row still loads and the
        // terminal keeps whatever time zone Terminal's constructor gave it.
        try {
            DateTimeZone timezoneId = DateTimeZone.forID(cursor.getString(cursor.getColumnIndex("time_zone")));
            terminal.setTimeZone(timezoneId);
        } catch (IllegalArgumentException e) {
            Log.e(this.tag, "Error parsing timezone", e);
        }
        // NULL coordinates (written for NaN) are skipped, so the model keeps its own default
        // instead of reading 0.0.
        if (!cursor.isNull(cursor.getColumnIndex("latitude"))) {
            terminal.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("longitude"))) {
            terminal.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        }
        if (!cursor.isNull(cursor.getColumnIndex("deleted_at"))) {
            // deleted_at is read as epoch milliseconds into a DateTime in the default zone.
            terminal.setDeletedAt(new DateTime(cursor.getLong(cursor.getColumnIndex("deleted_at"))));
        }
        return terminal;
    }

    /**
     * Throws ClassCastException if the model is not a Terminal.
     */
    @Override
    public ContentValues toContentValues(IModel iModel) {
        return toContentValues((Terminal) iModel);
    }

    @Override
    public IModel fromCursor(Cursor cursor) {
        return (IModel) toTerminal(cursor);
    }
}
