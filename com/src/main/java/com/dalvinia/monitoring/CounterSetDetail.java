/*
 * Four detail levels, each carrying a fixed int in _pdh_detail_value, increasing from NOVICE to
 * WIZARD.
 */
package com.dalvinia.monitoring;

public enum CounterSetDetail
{
   NOVICE( 100 ),
   ADVANCED( 200 ),
   EXPERT( 300 ),
   WIZARD( 400 )
   ;
   private CounterSetDetail( int val )
   {
      _pdh_detail_value = val;
   }
   
   public final int _pdh_detail_value;

   
}
