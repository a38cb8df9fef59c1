package ch.admin.smclient;

import ch.admin.smclient.service.TestBedPoller;

import java.util.Date;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Observer;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.async.QuartzTriggerHandle;

/**
 * instanciate the TestbedPoller
 * 
 */
@Name("testBedPollerStarter")
@Scope(ScopeType.APPLICATION)
public class TestBedPollerStarter {

	protected QuartzTriggerHandle timer;

	/**
	 * Runs once after Seam has initialised; Seam's Quartz dispatcher then calls update now and
	 * every 15000 ms (15 s), and the returned trigger handle is kept in timer.
	 */
	@In
	TestBedPoller testBedPoller;

	/**
	 * démarrage de l'application Seam => lancement du job asynchrone
	 * qui va scruter les dossiers de la boîte testbed
	 */
    @Observer(value = "org.jboss.seam.postInitialization")
    public void observe() throws Exception{
    	// lancement asynchrone de la tâche quartz
    	timer = testBedPoller.update(new Date(), 15000L);
    }

}
