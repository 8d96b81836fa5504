/*
 * Supplies the summary section of the baseline report: a fixed title and description from
 * TextFactory, plus texts filled from the BaselineReportModel given at construction, namely the
 * peak user count, a met-or-failed status for the peak user analysis goals, and the profile goal
 * summary. The template baseline/Summary.html receives the same model under the key data.
 */
package com.dalvinia.report.baseline2;

import com.aldelix.util.TextFactory;
import com.dalvinia.report.baseline.BaselineReportModel;
import com.dalvinia.report.builder.ReportSection;

import java.util.HashMap;

/**
 * Baseline report summary section
 */
public class SummarySection extends ReportSection {

	public SummarySection(ReportSection parent, BaselineReportModel model) {
		super(parent, NAME);
		_model = model;
	}
	
	@Override
	protected String getTemplateName() {
		return "baseline/Summary.html";
	}
	
	@Override
	public String getTitle() {
		return TextFactory.getText("Summary");
	}
	
	@Override
	public String getDescription() {
		return TextFactory.getText("Baseline.Summary.description");
	}
	
	public String getRequirementsDescription() {
		return TextFactory.getText("Baseline.Summary.requirements_description",
				new Object[] { _model.getPeakUsers() });
	}

	public String getUserAnalysisGoalStatus() {
		// Picks one of two fixed texts; any failed goal in the peak user analysis selects the
		// failed wording.
		if (_model.getPeakUserAnalysis().hasFailedGoals()) {
			return TextFactory.getText("Baseline.Summary.peak_user_analysis.goals_failed");
		}
		else {
			return TextFactory.getText("Baseline.Summary.peak_user_analysis.goals_met");
		}
}
	
	/**
	 * Build the goal percentage status text
	 * @return status text
	 */
	public String getGoalPercentageStatus() {    
		    return TextFactory.getText("Baseline.Summary.goals_percentage",
					new Object[] { _model.getProfileGoalsAnalysis().getGoalSummary() });
	}
	
	@Override
	protected void registerData(HashMap data_map) {
		super.registerData(data_map);

		// Added after the parent's entries, so a parent entry already named data would be replaced
		// by the model.
		data_map.put("data", _model);
	}
	
	private BaselineReportModel _model;
	
	/** Constant containing the name of this section */
	public static final String NAME = "Summary";
}
