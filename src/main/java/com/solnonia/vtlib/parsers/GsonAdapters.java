/*
 * Registers Gson adapters for Joda-Time types, JTS geometries as WKT text, and the given model
 * adapter factories, on a builder that is returned for chaining. Each adapter is wrapped in
 * nullSafe, so a null value is written as JSON null and JSON null is read back as null. Text-based
 * types share TextAdapter, which supplies the JSON reading and writing around a format and a parse
 * step.
 */
package com.solnonia.vtlib.parsers;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.solnonia.vtlib.json.JsonModelAdapter;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;

import java.io.IOException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * What the app's Gson needs to read and write the models: the Joda-Time values as JSON
 * (date-times as ISO-8601 text in UTC with milliseconds, dates and times of day as ISO text,
 * durations as milliseconds, zones by id), geometries (a job site's location) as WKT text,
 * unknown coordinates (NaN) and the model adapters of this package.
 */
public final class GsonAdapters {

    private GsonAdapters() {
    }

    public static GsonBuilder register(GsonBuilder builder, JsonModelAdapter... modelAdapters) {
        // Without this, Gson throws when it writes NaN or Infinity, e.g. an unknown coordinate.
        builder.serializeSpecialFloatingPointValues();
        builder.registerTypeAdapter(DateTime.class, new TextAdapter<DateTime>() {
            @Override
            String format(DateTime value) {
                // Always writes UTC with milliseconds, e.g. an instant at +02:00 comes out ending
                // in "Z".
                return ISODateTimeFormat.dateTime().withZoneUTC().print(value);
            }

            @Override
            DateTime parse(String text) {
                // withOffsetParsed keeps the offset found in the text as the zone, rather than
                // changing it to the default zone; the instant is the same either way.
                return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(text);
            }
        }.nullSafe());
        builder.registerTypeAdapter(LocalDate.class, new TextAdapter<LocalDate>() {
            @Override
            String format(LocalDate value) {
                return value.toString();
            }

            @Override
            LocalDate parse(String text) {
                return LocalDate.parse(text);
            }
        }.nullSafe());
        builder.registerTypeAdapter(LocalTime.class, new TextAdapter<LocalTime>() {
            @Override
            String format(LocalTime value) {
                return value.toString();
            }

            @Override
            LocalTime parse(String text) {
                return LocalTime.parse(text);
            }
        }.nullSafe());
        builder.registerTypeAdapter(DateTimeZone.class, new TextAdapter<DateTimeZone>() {
            @Override
            String format(DateTimeZone value) {
                return value.getID();
            }

            @Override
            DateTimeZone parse(String text) {
                // DateTimeZone.forID throws IllegalArgumentException for an id it does not know.
                return DateTimeZone.forID(text);
            }
        }.nullSafe());
        // A hierarchy adapter, so JTS subclasses such as Point or Polygon also use it.
        builder.registerTypeHierarchyAdapter(Geometry.class, new TextAdapter<Geometry>() {
            @Override
            String format(Geometry value) {
                return new WKTWriter().write(value);
            }

            @Override
            Geometry parse(String text) {
                try {
                    return new WKTReader().read(text);
                } catch (ParseException e) {
                    // Wrapped so a bad WKT string fails with Gson's usual parse exception.
                    throw new JsonParseException(e);
                }
            }
        }.nullSafe());
        builder.registerTypeAdapter(Duration.class, new TypeAdapter<Duration>() {
            @Override
            public void write(JsonWriter out, Duration value) throws IOException {
                // Written as a plain number of milliseconds and read back with nextLong, e.g.
                // 90000 is 90 seconds.
                out.value(value.getMillis());
            }

            @Override
            public Duration read(JsonReader in) throws IOException {
                return new Duration(in.nextLong());
            }
        }.nullSafe());
        // Each model adapter is a factory, so Gson asks it for every type and it handles only the
        // types it knows.
        for (JsonModelAdapter adapter : modelAdapters) {
            builder.registerTypeAdapterFactory(adapter);
        }
        return builder;
    }

    /**
     * Subclasses give only the conversion to and from text; the JSON reading and writing is done
     * here.
     */
    private abstract static class TextAdapter<T> extends TypeAdapter<T> {
        abstract String format(T value);

        abstract T parse(String text);

        @Override
        public void write(JsonWriter out, T value) throws IOException {
            out.value(format(value));
        }

        @Override
        public T read(JsonReader in) throws IOException {
            return in.peek() == JsonToken.NULL ? null : parse(in.nextString());
        }
    }
}
