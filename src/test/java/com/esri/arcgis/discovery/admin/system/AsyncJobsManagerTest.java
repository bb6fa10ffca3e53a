/*
 * Tests that methods of the nested operations class run as asynchronous jobs, and that their
 * status, messages, errors, step counts and results can be read back afterwards. Each test submits
 * an operation by method name and then polls the job status until it reaches the expected value.
 * The site is opened once for the whole class against a temporary home, and every test uses the
 * same jobs manager. The site is disconnected after the last test.
 */
package com.esri.arcgis.discovery.admin.system;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.util.CallableUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AsyncJobsManagerTest {

    @TempDir
    static Path home;

    static AsyncJobsManager jobs;

    @BeforeAll
    static void openSite() throws Exception {
        // The home property is set before the site manager is fetched, and the jobs manager comes
        // from that site.
        System.setProperty("AGSSERVER", home.toString());
        jobs = SiteManager.getInstance().getAsyncJobsManager();
    }

    @AfterAll
    static void leaveSite() throws Exception {
        SiteManager.getInstance().disconnectFromSite();
    }

    /** Operations run as jobs. */
    static class Operations {
        /**
         * Sets the total to 2, writes one message and takes one step. It then blocks on the latch
         * so the test can see the job EXECUTING with no result yet. Once released it takes the
         * second step and stores the text length as the result, so "hello" gives 5.
         */
        void work(CountDownLatch go, String text) throws Exception {
            AsyncJobsManager.writeAsyncJobTotalStepCount(2);
            AsyncJobsManager.writeAsyncJobMessage(text);
            AsyncJobsManager.incrementAsyncJobStepCount();
            go.await();
            AsyncJobsManager.incrementAsyncJobStepCount();
            AsyncJobsManager.writeAsyncJobResult(text.length());
        }

        void fail(Exception e) throws Exception {
            throw e;
        }

        /**
         * Polls every 20 ms until the job is marked cancelled. The cancellation exception is
         * rethrown wrapped in an AdminException, so the job still ends through an exception.
         */
        void waitForCancel() throws Exception {
            try {
                while (!AsyncJobsManager.isJobCancelled(true))
                    Thread.sleep(20);
            } catch (AsyncJobCancelledException e) { // as ClusterManager.addServerMachines, the one job, reports it
                throw new AdminException(AgsadminLogCode.MACHINE_ADD_TO_CLUSTER_FAILED.params("c"), e);
            }
        }

        /**
         * Runs the same callable twice through CallableUtil. The test expects both "part" messages
         * to land in this job, even though the callables may run on other threads.
         */
        void fanOut() throws Exception {
            Callable<Void> part = () -> {
                AsyncJobsManager.writeAsyncJobMessage("part");
                return null;
            };
            CallableUtil.execute(Arrays.asList(part, part));
        }
    }

    /**
     * Looks up the first declared method with the given name. get() throws if none matches. The
     * arguments are passed on unchecked, so a wrong argument count reaches the invocation itself.
     */
    String submit(String name, Object... args) throws Exception {
        return jobs.submitOperation(name, new Operations(), Arrays.stream(Operations.class.getDeclaredMethods())
                .filter(m -> m.getName().equals(name)).findFirst().get(), args);
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds. The closing assert turns a timeout into a
     * failure that shows the last status seen.
     */
    void await(String jobId, AsyncJobStatus status) throws Exception {
        for (int i = 0; i < 500 && jobs.getJobStatus(jobId) != status; i++)
            Thread.sleep(20);
        assertEquals(status, jobs.getJobStatus(jobId));
    }

    @Test
    void anOperationRunsAsAJobWhoseProgressAndResultReadBackFromTheStore() throws Exception {
        CountDownLatch go = new CountDownLatch(1);
        String id = submit("work", go, "hello");
        // While the latch is still closed the job is EXECUTING, so no result can exist yet.
        await(id, AsyncJobStatus.EXECUTING);
        assertFalse(jobs.isResultAvailable(id));
        go.countDown();
        await(id, AsyncJobStatus.COMPLETED);

        assertTrue(Arrays.asList(jobs.getAllAsyncJobs()).contains(id));
        assertEquals("work", AsyncJobsManager.getAsyncJobName(id));
        assertArrayEquals(new String[] { "hello" }, jobs.getJobMessages(id));
        assertEquals(0, jobs.getJobErrors(id).length);
        assertEquals(2, jobs.getJobAttribute(id, AsyncJobsManager.TOTAL_STEPS));
        assertEquals(2, jobs.getJobAttribute(id, AsyncJobsManager.CURRENT_STEP));
        assertTrue(jobs.getJobAttribute(id, AsyncJobsManager.START_TIME) instanceof Date);
        // 5 is the length of "hello", written by the operation as its result.
        assertEquals(5, AsyncJobsManager.getAsyncJobResult(id));
    }

    @Test
    void aCancelledJobEndsCancelled() throws Exception {
        String id = submit("waitForCancel");
        await(id, AsyncJobStatus.EXECUTING);
        jobs.cancelJob(id);
        await(id, AsyncJobStatus.CANCELLED);
    }

    @Test
    void aFailingOperationsErrorIsKeptWithoutTheExceptionName() throws Exception {
        // The cause chain is AdminException, then Exception, then IOException, yet only the
        // innermost message is expected as the error text.
        String wrapped = submit("fail", new AdminException(new Exception(new IOException("disk full"))));
        // A failed operation still ends COMPLETED; the failure shows only in its error list.
        await(wrapped, AsyncJobStatus.COMPLETED);
        assertArrayEquals(new String[] { "disk full" }, jobs.getJobErrors(wrapped));
        assertFalse(jobs.isResultAvailable(wrapped));

        // An exception with no message still leaves exactly one error entry.
        String noMessage = submit("fail", new IllegalStateException());
        await(noMessage, AsyncJobStatus.COMPLETED);
        assertEquals(1, jobs.getJobErrors(noMessage).length);
        String noCause = submit("fail"); // the method is invoked with a missing argument
        await(noCause, AsyncJobStatus.COMPLETED);
        assertEquals(1, jobs.getJobErrors(noCause).length);
    }

    @Test
    void workerThreadsOfAJobWriteIntoIt() throws Exception {
        String id = submit("fanOut");
        await(id, AsyncJobStatus.COMPLETED);
        assertArrayEquals(new String[] { "part", "part" }, jobs.getJobMessages(id));
    }
}
