package com.dalvinia.privilege;

/**
 * The level of support a licence carries, from least to most service; the order is the order of
 * service (SupportStatus compares by it). The name is the suffix of the support request upload
 * path (SupportQuestion).
 */
public enum SupportForm
{
   /** no licence at all: the program runs as a demo */
   DEMO,
   /** licensed, without a support contract (or with an expired one) */
   COMMUNITY,
   /** a support contract */
   PREMIUM
}
