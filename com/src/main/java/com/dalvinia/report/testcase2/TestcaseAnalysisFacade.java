/*
 * Turns the pages of an HTTPTestCase into a metric set that the inherited MetricSetAnalysisFacade
 * can analyse. createAnalysisFacade first builds a MetricSetDefinition of seven custom metrics:
 * title, duration, size, status, URL count, page size and think time. It then walks the pages in
 * index order, fills one seven-slot Sample per page and adds it to a MetricSet. Finally it wraps
 * the definition and the set in a new facade. The slot index written for each value has to stay
 * aligned with the order in which the definitions were added.
 */
package com.dalvinia.report.testcase2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricRenderer;
import com.dalvinia.datamodel.metrics.MetricSet;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.Sample;
import com.dalvinia.datamodel.metrics.loadtest.CustomMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.MetricSetAnalysisFacade;
import com.dalvinia.datamodel.metrics.renderers.BytesRenderer;
import com.dalvinia.datamodel.metrics.renderers.DurationRenderer;

public class TestcaseAnalysisFacade extends MetricSetAnalysisFacade
{
    /**
     * Passes an already built definition and metric set straight to the superclass;
     * createAnalysisFacade is the path that builds both from a testcase.
     */
    public TestcaseAnalysisFacade(MetricSetDefinition msdef, IMetricSet mset)
    {
        super(msdef, mset);
    }

    public static TestcaseAnalysisFacade createAnalysisFacade(HTTPTestCase testcase)
    {
        // The order of the addDefinition calls below is mirrored by the indices in the page loop:
        // title is 0, duration 1, size 2, status 3, urls 4, pagesize 5, think 6. Inserting or
        // reordering a definition without moving the matching setMetric index would file values
        // under the wrong metric.
        MetricSetDefinition msdef = new MetricSetDefinition(0);

        // Title is the only definition whose fifth argument is false; every other metric passes
        // true.
        msdef.addDefinition(new CustomMetricDefinition("title", 
                                                        TextFactory.getText("Title"), 
                                                        null, 
                                                        null, 
                                                        false,
                                                        MetricRenderer.DEFAULT));
        // Duration and think time share the short-millis duration renderer, while size and page
        // size use the bytes renderer; the other metrics use the default renderer.
        msdef.addDefinition(new CustomMetricDefinition("duration", 
                                                        TextFactory.getText("Duration"), 
                                                        null, 
                                                        null, 
                                                        true,
                                                        DurationRenderer.INSTANCE_SHORT_MILLIS));
        msdef.addDefinition(new CustomMetricDefinition("size", 
                                                        TextFactory.getText("Size"), 
                                                        null, 
                                                        null, 
                                                        true,
                                                        BytesRenderer.INSTANCE));
        msdef.addDefinition(new CustomMetricDefinition("status", 
                                                        TextFactory.getText("Status"), 
                                                        null, 
                                                        null, 
                                                        true,
                                                        MetricRenderer.DEFAULT));
        msdef.addDefinition(new CustomMetricDefinition("urls", 
                                                        TextFactory.getText("#_URLs"), 
                                                        null, 
                                                        null, 
                                                        true,
                                                        MetricRenderer.DEFAULT));
        msdef.addDefinition(new CustomMetricDefinition("pagesize", 
                                                        TextFactory.getText("Page_Size"), 
                                                        null, 
                                                        null, 
                                                        true,
                                                        BytesRenderer.INSTANCE));
        msdef.addDefinition(new CustomMetricDefinition("think", 
                                                        TextFactory.getText("Think_time"), 
                                                        null, 
                                                        null, 
                                                        true,
                                                        DurationRenderer.INSTANCE_SHORT_MILLIS));

        IMetricSet mset = new MetricSet(msdef);
        
        // A testcase with no pages produces a facade over a metric set with no samples.
        for (int p=0; p < testcase.getNumberPages(); p++)
        {
            WebPage page = testcase.getPage(p);

            // Sized from the definition count, which is seven here, so an added definition widens
            // every sample, but its slot still has to be filled below.
            ISample sample = new Sample(msdef.getNumberDefinitions());

            sample.setMetric(0, testcase.getTitle(page));   // title
            sample.setMetric(1, page.getDuration());
            sample.setMetric(2, page.getSize());
            // The status slot holds the numeric HTTP status code of the page's own transaction
            // response, such as 200 or 404.
            sample.setMetric(3, page.getPageTransaction().getResponse().getStatusLine().getStatusCode());
            // Slot 4 is the "urls" metric and is filled from getCompositeSize().
            sample.setMetric(4, page.getCompositeSize());
            // Slot 5 ("pagesize") is taken from the page transaction's own metrics, whereas slot 2
            // ("size") comes from the page as a whole.
            sample.setMetric(5, page.getPageTransaction().getMetrics().getSize());
            sample.setMetric(6, page.getTimeDelay());

            mset.addSample(sample);
        }

        return new TestcaseAnalysisFacade(msdef, mset);
    }
}
