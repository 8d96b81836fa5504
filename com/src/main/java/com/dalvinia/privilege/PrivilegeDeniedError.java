/*
 * Builds a user-facing DetailedError explaining why a privilege was denied. The no-argument
 * constructor fills the shared summary, long description and upgrade banner. The two coded
 * constructors call it first and then add a code-specific detailed description and solutions from
 * TextFactory. Most messages have the context string formatted into them. The int constants are
 * the codes those constructors switch on.
 */
package com.dalvinia.privilege;

import com.aldelix.util.TextFactory;
import com.dalvinia.util.DetailedError;

public class PrivilegeDeniedError extends DetailedError
{
    /**
     * Codes run from 0 to 9; the first constructor has a case for every code except MIN_QUALIFIER,
     * which only the second constructor handles.
     */
    public static final int
        NO_LICENSE       = 0,
        NO_PRIVILEGE     = 1,
        VERSION_LOW      = 2,
        EXPIRED          = 3,
        DISABLED         = 4,
        LM_DISABLED      = 5,
        VERSION_HIGH     = 6,
        USAGE_LOGGING    = 7,
        DEACTIVATED      = 8,
        MIN_QUALIFIER    = 9;


    public PrivilegeDeniedError(int errorcode, String context)
    {
        // Runs the default constructor first so the summary and banner are set even when the code
        // matches no case below.
        this();

        // Three solution slots: slot 0 is filled by the matching case, slot 1 is always the
        // contact-sales text and slot 2 the solution.2 text. For NO_LICENSE the user therefore
        // gets the specific fix followed by the two shared ones.
        String[] solutions = new String[]{null, SOLUTION_CONTACT_SALES, TextFactory.getText("PrivilegeDeniedError.solution.2")};

        // A code with no case, MIN_QUALIFIER included, falls through the switch and leaves only
        // the defaults, with no detailed description and no solutions.
        switch (errorcode)
        {
            case NO_LICENSE:
                // NO_LICENSE and USAGE_LOGGING ignore context; their texts are fetched without
                // arguments.
                setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.no_license"));
                solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.no_license");

                setSolutions(solutions);
                break;

            case DEACTIVATED:
                setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.deactivated", new Object[]{ context }));
                solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.deactivated");

                setSolutions(solutions);
                break;

            case LM_DISABLED:
                setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.lm_disabled", new Object[]{ context }));
                // LM_DISABLED and DISABLED pass a single solution instead of the array, so the
                // contact-sales and solution.2 texts are not offered for these codes.
                setSolutions(TextFactory.getText("PrivilegeDeniedError.solution.lm_disabled", new Object[]{ context }));
                break;

            case NO_PRIVILEGE:
                setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.no_priv", new Object[]{ context }));
                solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.no_priv", new Object[]{ context });

                setSolutions(solutions);
                break;

            case VERSION_LOW:
                setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.version_low", new Object[]{ context }));
                solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.version_low", new Object[]{ context });

                setSolutions(solutions);
                break;

            case VERSION_HIGH:
                setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.version_high", new Object[]{ context }));
                solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.version_high", new Object[]{ context });

                setSolutions(solutions);
                break;

            case EXPIRED:
                setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.expired", new Object[]{ context }));
                solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.expired", new Object[]{ context });

                setSolutions(solutions);
                break;

            case USAGE_LOGGING:
                setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.usage_logging"));
                solutions[0] = TextFactory.getText("PrivilegeDeniedError.solution.usage_logging");

                setSolutions(solutions);
                break;

            case DISABLED:
                setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.disabled", new Object[]{ context }));

                setSolutions(TextFactory.getText("PrivilegeDeniedError.solution.disabled", new Object[]{ context }));
                break;
        }
    }

    /**
     * Used when a qualifier falls short of its minimum: priv and qual name the privilege and
     * qualifier, actual is the value found, and context goes into the description only.
     */
    public PrivilegeDeniedError(int errorcode, String priv, String qual, long actual, String context)
    {
        this();

        switch (errorcode)
        {
            // Only MIN_QUALIFIER is handled; any other code leaves just the defaults set by
            // this().
            case MIN_QUALIFIER:
                setDetailedDescription(TextFactory.getText("PrivilegeDeniedError.description.min_qualifier", new Object[]{ context }));
                // Arguments are passed in the order privilege name, readable qualifier description
                // from Privileges, then actual boxed as Long; with priv loadtest, qual users and
                // actual 10 they fill the text in that order.
                setSolutions(TextFactory.getText("PrivilegeDeniedError.solution.min_qualifier", new Object[]{ priv, Privileges.getQualifierDescription(qual), (Long)actual}));
                break;
        }
    }


    public PrivilegeDeniedError()
    {
        // Every instance gets the same summary, long description and banner whatever its code; the
        // coded constructors only add to these.
        super(TextFactory.getText("PrivilegeDeniedError.description"));
        setLongDescription(TextFactory.getText("PrivilegeDeniedError.description.long"));
        // Image name, link and tip together configure the upgrade banner attached to the error.
        setImageName("upgradeBanner.png");
        setImageUrl("http://vendor.example/sales/");
        setImageTip(TextFactory.getText("PrivilegeDeniedError.banner.tip"));
    }


    ///////////////////////////////////////////////

    public static final String SOLUTION_CONTACT_SALES = TextFactory.getText("PrivilegeDeniedError.solution.1");

    ///////////////////////////////////////////////
    private static final long serialVersionUID = 1463888634699106512L;
}
