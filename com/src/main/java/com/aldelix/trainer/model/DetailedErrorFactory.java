/*
 * Turns errors and throwables into DetailedError objects whose titles, descriptions and suggested
 * solutions come from TextFactory keys, with one static method each for replay, loadtest, test
 * preflight and repository access, plus a helper for shared solutions. Each type-testing method
 * checks its argument against a fixed sequence of types and the first match builds the result;
 * unmatched input, including null, gives null, while the repository method always builds one. Both
 * access-denied branches also attach a help file and, through addPermlinkAction, a link action
 * whose URL comes from SystemProperties; a bad URL is logged and the error is returned without it.
 */
package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.io.ServerAccessDeniedException;
import com.dalvinia.privilege.PrivilegeDeniedException;
import com.dalvinia.privilege.Privileges;
import com.dalvinia.util.DetailedError;
import com.dalvinia.util.SoftwareError;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Creates descriptive {@link DetailedError}s from more opaque {@link Throwable}s.
 * 
 */
public class DetailedErrorFactory
{
  /**
   * Creates a {@link DetailedError} from a generic error.
   * 
   * @param err An error to provide detail about.
   * @return An object describing the given error. Null if none available.
   */
  public static DetailedError createDetailedReplayError(com.aldelix.util.Error err)
  {
    // Only the first matching branch runs, so the order decides the result for an error that is an
    // instance of more than one of these types.
    if (err instanceof VUOutOfDataError)
    {
      VUOutOfDataError transerr = (VUOutOfDataError)err;
      // The out-of-data case shows the error's own description as the long text, where the other
      // branches show toString(); it offers three solutions against two in the loadtest variant.
      return new DetailedError("", TextFactory.getText("DetailedErrorFactory.ood.short"), transerr.getDescription(), TextFactory.getText("DetailedErrorFactory.ood.detailed"), new String[]
      {
        TextFactory.getText("DetailedErrorFactory.ood.solution1"), TextFactory.getText("DetailedErrorFactory.ood.solution2"), TextFactory.getText("DetailedErrorFactory.ood.solution3")
      });
    }
    else if (err instanceof SoftwareError)
    {
      SoftwareError transerr = (SoftwareError)err;
      // Shares the se.detailed text and both solutions with the loadtest method; only the short
      // text key differs.
      return new DetailedError("", TextFactory.getText("DetailedErrorFactory.se.short"), transerr.toString(), TextFactory.getText("DetailedErrorFactory.se.detailed"), new String[]
      {
        TextFactory.getText("DetailedErrorFactory.se.solution1"), TextFactory.getText("DetailedErrorFactory.se.solution2")
      });
    }
    else if (err instanceof ValidationError)
    {
      ValidationError transerr = (ValidationError)err;
      // Validation and extraction errors share the four valex solution keys and differ only in
      // their short and detailed keys.
      return new DetailedError("", TextFactory.getText("DetailedErrorFactory.val.short"), transerr.toString(), TextFactory.getText("DetailedErrorFactory.val.detailed"), new String[]
      {
        TextFactory.getText("DetailedErrorFactory.valex.solution1"), TextFactory.getText("DetailedErrorFactory.valex.solution2"), TextFactory.getText("DetailedErrorFactory.valex.solution3"),
            TextFactory.getText("DetailedErrorFactory.valex.solution4")
      });
    }
    else if (err instanceof ExtractionError)
    {
      ExtractionError transerr = (ExtractionError)err;
      return new DetailedError("", TextFactory.getText("DetailedErrorFactory.ext.short"), transerr.toString(), TextFactory.getText("DetailedErrorFactory.ext.detailed"), new String[]
      {
        TextFactory.getText("DetailedErrorFactory.valex.solution1"), TextFactory.getText("DetailedErrorFactory.valex.solution2"), TextFactory.getText("DetailedErrorFactory.valex.solution3"),
            TextFactory.getText("DetailedErrorFactory.valex.solution4")
      });
    }
    else return null;
  }

  /**
   * Both access-denied branches, loadtest and preflight, point at this help page and permlink key.
   */
  private static final String HELP_FILE_DOMAIN_OWNERSHIP = "Domain_Ownership_Verification.htm";

  private static final String PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION = "domain-ownership-verification";

  /**
   * Obtain some potential solutions for a {@link Throwable} that are common / redundant across many types of errors.
   * 
   * @param cause An error to examine.
   * @return Some potential solutions. Null if none available.
   */
  public static String[] getCommonSolutions(Throwable cause)
  {
    // Only OutOfMemoryError has a common solution; any other cause, or null, gives null.
    if (cause instanceof OutOfMemoryError) return new String[]
    {
      TextFactory.getText("DetailedErrorFactory.nomem.solution1")
    };
    else return null;
  }

  /**
   * Creates a {@link DetailedError} from an error that has occurred on a loadtest.
   * 
   * @param err An error to provide detail about.
   * @return An object describing the given error. Null if none available.
   */
  public static DetailedError createDetailedLoadtestError(com.aldelix.util.Error err)
  {
    // Uses the .loadtest short and detailed keys for running out of data and offers only the first
    // two solutions.
    if (err instanceof VUOutOfDataError)
    {
      VUOutOfDataError transerr = (VUOutOfDataError)err;
      return new DetailedError("", TextFactory.getText("DetailedErrorFactory.ood.short.loadtest"), transerr.getDescription(), TextFactory.getText("DetailedErrorFactory.ood.detailed.loadtest"),
          new String[]
          {
            TextFactory.getText("DetailedErrorFactory.ood.solution1"), TextFactory.getText("DetailedErrorFactory.ood.solution2")
          });
    }
    else if (err instanceof ServerTestAccessDeniedError)
    {
      ServerTestAccessDeniedError transerr = (ServerTestAccessDeniedError)err;
      
      // The host name fills three texts, the long description, the detailed description and the
      // third solution, so each message names the host that denied access.
      DetailedError detailed_error = new DetailedError(TextFactory.getText("DetailedErrorFactory.stad.title"), TextFactory.getText("DetailedErrorFactory.stad.short.loadtest"), TextFactory.getText(
          "DetailedErrorFactory.stad.long.loadtest", new Object[]
          {
            transerr.getHostName()
          }), TextFactory.getText("DetailedErrorFactory.stad.detailed", new Object[] {transerr.getHostName()}), new String[]
      {
          TextFactory.getText("DetailedErrorFactory.stad.solution1"), TextFactory.getText("DetailedErrorFactory.stad.solution2"),
          TextFactory.getText("DetailedErrorFactory.stad.solution3", new Object[] {transerr.getHostName()})
      });
      detailed_error.setHelpFile(HELP_FILE_DOMAIN_OWNERSHIP);
      // If the permlink URL cannot be parsed, the action is skipped and the error is still
      // returned with its help file.
      addPermlinkAction("DetailedErrorFactory.stad.action1", PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION, detailed_error);
      return detailed_error;
    }
    else if (err instanceof SoftwareError)
    {
      SoftwareError transerr = (SoftwareError)err;
      return new DetailedError("", TextFactory.getText("DetailedErrorFactory.se.short.loadtest"), transerr.toString(), TextFactory.getText("DetailedErrorFactory.se.detailed"), new String[]
      {
        TextFactory.getText("DetailedErrorFactory.se.solution1"), TextFactory.getText("DetailedErrorFactory.se.solution2")
      });
    }
    else return null;
  }

  /**
   * Creates a {@link DetailedError} from an error that has occurred during test preflight.
   * 
   * @param cause An error to provide detail about.
   * @return An object describing the given error. Null if none available.
   */
  public static DetailedError createDetailedTestPreflightError(Throwable cause)
  {
    // A replay validation failure is first unwrapped: the method recurses on its cause, so a chain
    // of nested failures is followed until one level produces a result. If none does, control
    // falls through to the checks below with the original failure.
    if (cause instanceof ReplayValidationFailure)
    {
      Throwable underlying_cause = cause.getCause();
      if (underlying_cause != null)
      {
        DetailedError detail = createDetailedTestPreflightError(underlying_cause);
        if (detail != null) return detail;
      }
    }
    // A plain if, not else-if, so a failure that was unwrapped above without a result is still
    // tested against the remaining types.
    if (cause instanceof ServerAccessDeniedException)
    {
      ServerAccessDeniedException transerr = (ServerAccessDeniedException)cause;
      
      // Same texts as the loadtest access-denied branch, except that the short and long keys end
      // in .preflight and the long text also takes the demo limit from Privileges ahead of the
      // host name.
      DetailedError detailed_error = new DetailedError(
          TextFactory.getText("DetailedErrorFactory.stad.title"), 
          TextFactory.getText("DetailedErrorFactory.stad.short.preflight"), 
          TextFactory.getText("DetailedErrorFactory.stad.long.preflight", new Object[]
          {
            Privileges.getDemoLimit(), transerr.getHostName()
          }), 
          TextFactory.getText("DetailedErrorFactory.stad.detailed", new Object[] {transerr.getHostName()}), 
          new String[]
          {
            TextFactory.getText("DetailedErrorFactory.stad.solution1"),
            TextFactory.getText("DetailedErrorFactory.stad.solution2"),
            TextFactory.getText("DetailedErrorFactory.stad.solution3", new Object[] {transerr.getHostName()})
          });
      detailed_error.setHelpFile(HELP_FILE_DOMAIN_OWNERSHIP);
      addPermlinkAction("DetailedErrorFactory.stad.action1", PERMLINK_DOMAIN_OWNERSHIP_VERIFICATION, detailed_error);
      return detailed_error;
    }
    else if (cause instanceof PrivilegeDeniedException) 
    {
      // A denied privilege carries its own DetailedError, which is returned as is.
      return ((PrivilegeDeniedException)cause).getError();
    }
    else if (cause instanceof InvalidFilterConfiguration)
    {
      InvalidFilterConfiguration transerr = (InvalidFilterConfiguration)cause;      
      
      // Built from a single description and then filled by setters; the detailed description is
      // set only when the offending filter is known, so it stays unset otherwise.
      DetailedError detailed_error = new DetailedError(TextFactory.getText("ReplayStatusCheck.filter_failure_description")); 
      detailed_error.setLongDescription(transerr.getLocalizedMessage());
      if (transerr.getOffendingFilter() != null)
      {
        CharSequence filtername = transerr.getOffendingFilter().getDescription();
        String details; 
        // A conflicting filter gives a message naming both filters; without one, the offending
        // filter alone is reported as illegal.
        if (transerr.getConflictedFilter() != null)
        {
          details = TextFactory.getText("ReplayStatusCheck.filter_failure_detail_conflict", new Object[] { 
              filtername,  
              transerr.getConflictedFilter().getDescription()
          });
        }
        else
        {
          details = TextFactory.getText("ReplayStatusCheck.filter_failure_detail_illegal", new Object[] { 
              filtername  
          });
        }
        detailed_error.setDetailedDescription(details);
      }
      String[] solutions = new String[3];
      // Keys are numbered from 1: i runs 1 to 3, filling slots 0 to 2 with
      // filter_failure_solution1 through filter_failure_solution3, so growing the array needs
      // matching keys.
      for (int i = 1; i <= solutions.length; i++)
      {
        solutions[i - 1] = TextFactory.getText("ReplayStatusCheck.filter_failure_solution" + i);
      }
      detailed_error.setSolutions(solutions);
      return detailed_error;
    }
    else return null;
  }

  /**
   * Creates a {@link DetailedError} from an exception that occurred when trying to access the repository.
   * 
   * @param operation The repository operation that failed.
   * @param err A thrown exception.
   * @return An object describing the given error.
   */
  public static DetailedError createDetailedRepositoryError(String operation, Exception err)
  {
    // Never returns null; only the detailed text varies, taking the operation name as its
    // argument.
    return new DetailedError("", 
        TextFactory.getText("DetailedErrorFactory.repo.short"), 
        TextFactory.getText("DetailedErrorFactory.repo.description"), 
        TextFactory.getText("DetailedErrorFactory.repo.detailed", new Object[] {operation}), 
        new String[]
        {
          TextFactory.getText("DetailedErrorFactory.repo.solution1")
        });
  }
  
  /**
   * Adds to err an external action labeled by the text for strDescriptionKey and opening the URL
   * that SystemProperties maps to strPermlinkKey.
   */
  private static void addPermlinkAction(String strDescriptionKey, String strPermlinkKey, DetailedError err)
  {
    String strPermlinkUrl = SystemProperties.getInstance().getPermlink(strPermlinkKey);
    try
    {
      DetailedError.ExternalAction act = new DetailedError.ExternalAction(TextFactory.getText(strDescriptionKey), new URL(strPermlinkUrl));
      err.addAction(act);
    }
    catch (MalformedURLException exec)
    {
      // A malformed URL is only logged; err keeps its other content and gets no action, so callers
      // still return a usable error.
      Debug.log.out("DetailedErrorFactory.addPermlinkAction - configured to use permlink for invalid URL", exec);      
    }
  }
}
