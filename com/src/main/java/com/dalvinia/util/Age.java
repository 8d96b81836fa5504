package com.dalvinia.util;

import com.aldelix.util.TextFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * Date Tools for Measuring the Time Between two Dates.
 * <p>A generalized way to measure and display the elapsed time between two dates.  For example, suppose a given
 * event happened 2 years 3 months 6 days 2 hours 30 minutes and 10 seconds ago.
 * <p>In the above example, we're providing six "values".  Each "value" is a number of a certain "unit" of time that
 * have transpired.  The values are ordered from the most dominant unit to the least dominant one.  Units with a value
 * of zero are omitted.
 * <p>If neither years nor months have elapsed, the time is measured in weeks and days instead of days.
 */
public class Age {

   /**
    * Unit of Measurement for {@link Age}. Differs from {@link Calendar} fields in that it is sorted and can be
    * iterated by magnitude and that it is Serializable.
    */
   public enum Unit {
      /** 1/1000 of a second */
      MILLISECONDS,
      /** 1/60 of a minute */
      SECONDS,
      /** 1/60 of an hour */
      MINUTES,
      /** 1/24 of a day */
      HOURS,
      /** 1/7 of a week */
      DAYS,
      /** 1/4 month */
      WEEKS,
      /** 1/12 of a year */
      MONTHS,
      /** may vary */
      YEARS;

      private final String _name_singular;
      private final String _name_plural;

      private Unit() {
         String lowercase = name().toLowerCase(Locale.US);
         _name_plural = TextFactory.getText(lowercase);
         // Resource keys come from the constant name: "DAYS" looks up "days" for the plural and
         // drops the last letter, looking up "day", for the singular.
         _name_singular = TextFactory.getText(lowercase.substring(0, lowercase.length() - 1));
      }

      /**
       * Returns a Singular version of {@link #toString()}
       * @see #toString()
       */
      public String toStringSingular() {
         return _name_singular;
      }

      /**
       * Returns a Plural version of {@link #name()}.  If there is a singular quantity (e.g., 1) it is recommended
       * to use {@link #toStringSingular()}
       */
      @Override
      public String toString() {
         return _name_plural;
      }
   }

   /**
    * One nuance of a time {@link Unit}. For example, the unit could be <var>WEEKS</var> and the value could be <code>3</code>.
    */
   public static class AgeComponent {

      int _value;
      final CalendarUnit _unit;

      AgeComponent(int value, CalendarUnit unit) {
         _value = value;
         _unit = unit;
      }

      /**
       * Returns the number (e.g., 2) of this unit of time (e.g., Months).
       */
      public int getValue() {
         return _value;
      }

      /**
       * Returns the unit of time (e.g., Months)
       */
      public Unit getUnit() {
         return _unit.unit;
      }

      @Override
      public boolean equals(Object obj) {
         if (!(obj instanceof AgeComponent))
            return false;
         
         final AgeComponent other = (AgeComponent) obj;
         return _value == other._value && _unit == other._unit;
      }

      @Override
      public int hashCode() {
         // Rotation spreads small values into the high bits so they are less likely to collide
         // with the unit's hash.
         return Integer.rotateLeft(_value, 20) + _unit.hashCode();
      }

      /**
       * Returns internationalized representation of this value, such as "2&nbsp;Months" and "1&nbsp;Day"
       */
      @Override
      public String toString() {
         StringBuilder sb = new StringBuilder();
         sb.append(NumberFormat.getIntegerInstance().format(_value));
         // A non-breaking space keeps the number and unit together when text wraps.
         sb.append('\u00A0');

         Unit unit = getUnit();
         sb.append(_value == 1 ? unit.toStringSingular() : unit.toString());
         return sb.toString();
      }
   }

   /**
    * Small stub class that simply exposes what fields of {@link Calendar} this {@link Unit} implements.  There
    * are Java APIs that take in int values such as {@link Calendar#get(int)}, {@link Calendar#add(int, int)},
    * and {@link Calendar#getActualMaximum(int)}.
    */
   private static class CalendarUnit {

      final Unit unit;
      final int calendar_field;

      CalendarUnit(Unit unit, int calendar_field) {
         this.unit = unit;
         this.calendar_field = calendar_field;
      }

      void addTo(Calendar cal, int value) {
         cal.add(calendar_field, value);
      }

      int getQuantity(Calendar cal) {
         return cal.getActualMaximum(calendar_field) - cal.getActualMinimum(calendar_field) + 1;
      }
   }

   /**
    * Every array is ordered from the most to the least dominant unit; borrowing relies on the
    * previous index being the larger unit.
    */
   private static final CalendarUnit AGEING_STYLE_WEEKS[] = {
    new CalendarUnit(Unit.YEARS, Calendar.YEAR),
    new CalendarUnit(Unit.WEEKS, Calendar.WEEK_OF_YEAR),
    new CalendarUnit(Unit.DAYS, Calendar.DAY_OF_WEEK),
    new CalendarUnit(Unit.HOURS, Calendar.HOUR_OF_DAY),
    new CalendarUnit(Unit.MINUTES, Calendar.MINUTE),
    new CalendarUnit(Unit.SECONDS, Calendar.SECOND),
    new CalendarUnit(Unit.MILLISECONDS, Calendar.MILLISECOND)};

   private static final CalendarUnit AGEING_STYLE_MONTHS[] = {
    new CalendarUnit(Unit.YEARS, Calendar.YEAR),
    new CalendarUnit(Unit.MONTHS, Calendar.MONTH),
    new CalendarUnit(Unit.DAYS, Calendar.DAY_OF_MONTH),
    new CalendarUnit(Unit.HOURS, Calendar.HOUR_OF_DAY),
    new CalendarUnit(Unit.MINUTES, Calendar.MINUTE),
    new CalendarUnit(Unit.SECONDS, Calendar.SECOND),
    new CalendarUnit(Unit.MILLISECONDS, Calendar.MILLISECOND)};

   private final List<AgeComponent> _measurements;

   /**
    * Measures the elapsed time between the passed argument and the current date.  The format shows only
    * the most dominant value which is useful when a time should be displayed in human-readable format.
    * For example, use this method to display "5 months ago" instead of "5 months, 5 days, 1 hour, 3 minutes and, 6
    * seconds".
    * @param date past, present, or future date
    */
   public static String formatTimeAgo(Date date) {
      String display = null;
      try {
         Date now = new Date(); // MUST BE a new date for elapsed time measurements

         Age age;
         // The order of the arguments is swapped for future dates, because measureTimeBetween
         // rejects negative ages.
         if (now.after(date)) {
            age = Age.measureTimeBetween(date, now);
         } else {
            age = Age.measureTimeBetween(now, date);
         }

         // Never empty: removeZeros always leaves at least one component.
         Age.AgeComponent dominant = age.getValues().get(0);
         display = dominant.toString();
         if (now.after(date)) {
            display = TextFactory.getText("X_ago", display);
         }
      } finally {
         // Any exception still propagates; this only sets the fallback text, which is returned
         // only if no exception was thrown.
         if (display == null)
            display = "(calendar error)";
      }

      return display;
   }

   /**
    * Convenience method to create an Age mesauring how time is elapsed from <var>past_date</var> until now.
    * @see #measureTimeBetween(Calendar, Calendar)
    */
   public static Age measureTimeSince(Date past_date) {
      Calendar past = Calendar.getInstance();
      past.setTime(past_date);
      return measureTimeBetween(past, Calendar.getInstance());
   }

   /**
    * Convenience method to create an Age mesauring how time is elapsed between two dates.
    * @see #measureTimeBetween(Calendar, Calendar)
    */
   public static Age measureTimeBetween(Date date_earlier, Date date_later) {
      Calendar earlier = Calendar.getInstance();
      earlier.setTime(date_earlier);
      Calendar later = Calendar.getInstance();
      later.setTime(date_later);
      return measureTimeBetween(earlier, later);
   }

   /**
    * Factory to create an Age mesauring how time is elapsed between the two parameters.
    * <p>The time is measured in years, months and days.  If neither years nor months have elapsed, it is measured in
    * weeks and days instead.
    * @param earlier the earlier date
    * @param later the later date, not before <var>earlier</var>
    * @return an Age object which, when displayed, would be similar to <var>later</var> - <var>earlier</var>
    * @exception IllegalArgumentException the calendars are of different types, or <var>later</var> is before
    * <var>earlier</var>
    * @exception UnsupportedOperationException the calendars are in different eras
    */
   public static Age measureTimeBetween(Calendar earlier, Calendar later) {
      if (earlier.getClass() != later.getClass())
         throw new IllegalArgumentException("can't measure between " + earlier.getClass() + " and " + later.getClass());
      if (later.compareTo(earlier) < 0)
         throw new IllegalArgumentException("negative ages not currently supported");
      if (earlier.get(Calendar.ERA) != later.get(Calendar.ERA))
         throw new UnsupportedOperationException("can't estimate ages spanning multiple eras");

      Age age = new Age(earlier, later, AGEING_STYLE_MONTHS);
      List<AgeComponent> values = age.getValues();
      // With no years or months left, the dominant unit is DAYS, so the age is measured again as
      // weeks and days.
      if (values.get(0).getUnit() == Unit.DAYS) {
         age = new Age(earlier, later, AGEING_STYLE_WEEKS);
      }
      return age;
   }

   private Age(Calendar earlier, Calendar later, CalendarUnit[] units) {
      _measurements = new ArrayList<AgeComponent>(units.length);
      // Unadjusted Dominant Measurement
      for (CalendarUnit u : units) {
         // Raw field-by-field difference, which can be negative; for example, 3 Jan minus 28 Dec
         // gives YEARS 1, MONTHS -11, DAYS -25 before normalizing.
         final AgeComponent val = new AgeComponent(fieldOf(later, u, units) - fieldOf(earlier, u, units), u);
         _measurements.add(val);
      }

      // Borrowing walks a copy of earlier, so field lengths such as days in a month are taken at
      // the measured position.
      normalize(earlier);
   }

   /**
    * Returns the value of the unit's field; when measuring weeks, years are taken as week-based years so
    * that they agree with WEEK_OF_YEAR around New Year.
    */
   private static int fieldOf(Calendar cal, CalendarUnit u, CalendarUnit[] units) {
      if (units == AGEING_STYLE_WEEKS && u.calendar_field == Calendar.YEAR && cal.isWeekDateSupported())
         return cal.getWeekYear();
      return cal.get(u.calendar_field);
   }

   /**
    * Returns an unmodifiable list of the measured values.  The order of the values is ordered from the most dominant
    * unit to the least dominant one.
    */
   public List<AgeComponent> getValues() {
      return Collections.unmodifiableList(_measurements);
   }

   /**
    * Returns internationalized representation of this time elapsed, such as "2&nbsp;years 3&nbsp;days 10&nbsp;min 5&nbsp;sec"
    */
   @Override
   public String toString() {
      return StringUtils.writeWithSeparator(_measurements, " ");
   }

   /**
    * Ensures that no values are negative, then removes zero values.
    */
   private void normalize(Calendar start) {
      final Calendar cal = (Calendar) start.clone();
      for (ListIterator<AgeComponent> li = _measurements.listIterator(); li.hasNext();) {
         final AgeComponent comp = li.next();

         // Saved before any borrow so the calendar advances by the raw difference; the borrow has
         // already moved the calendar on its own.
         final int dominant_offset = comp._value;
         if (comp._value < 0) {
            // The first component is the most dominant and is only negative if later precedes
            // earlier, which measureTimeBetween rejects, so previousIndex() - 1 stays in range.
            increaseByBorrow(li.previousIndex(), cal);
         }

         comp._unit.addTo(cal, dominant_offset);
      }

      removeZeros();
   }

   /**
    * Remove values of zero.  If all values are zero, must leave at least one component.
    */
   private void removeZeros() {
      for (Iterator<AgeComponent> it = _measurements.iterator(); it.hasNext();) {
         final AgeComponent comp = it.next();
         if (comp._value == 0) {
            it.remove();
            // Stops once one component remains so an all-zero age still keeps a single zero value;
            // get(0) in callers depends on this.
            if (_measurements.size() == 1)
               break;
         }
      }
   }

   /**
    * <ol>
    * <li>Reduce the larger unit by one, borrowing from the next larger unit if it is not positive
    * <li>increase the smaller unit by the number of its units in one larger unit
    * </ol>
    * @param less_dominant_index index of the value receiving the borrowed amount
    * @param cal calendar tracking the measured position
    */
   private void increaseByBorrow(int less_dominant_index, Calendar cal) {
      final AgeComponent less_dominant = _measurements.get(less_dominant_index);
      final AgeComponent more_dominant = _measurements.get(less_dominant_index - 1);

      final int less_dominant_before = cal.get(less_dominant._unit.calendar_field);
      more_dominant._unit.addTo(cal, -1);
      // A non-positive larger unit is topped up first, recursively up the list, before it is
      // decremented.
      if (more_dominant._value <= 0) {
         increaseByBorrow(less_dominant_index - 1, cal);
      }
      more_dominant._value--;

      // Number of smaller units in the enclosing larger unit at the current position, for example
      // 31 for DAYS in a 31-day month or 24 for HOURS, plus any days lost when stepping back was
      // clamped to the end of a shorter month.
      int duplicate_dominant_value = less_dominant._unit.getQuantity(cal);
      if (less_dominant._unit.calendar_field == Calendar.DAY_OF_MONTH)
         duplicate_dominant_value += less_dominant_before - cal.get(Calendar.DAY_OF_MONTH);
      less_dominant._unit.addTo(cal, duplicate_dominant_value);
      less_dominant._value += duplicate_dominant_value;
   }
}
