/*
 * Keeps a running count of bytes freed by garbage collection and serves it through
 * getGCFreeMemory. On Java 7 and later, install subscribes to each collector MXBean that emits
 * notifications. Each GC notification then adds the before-minus-after usage of every pool to an
 * atomic total that is kept at or above zero. A collector of the specific non-emitting
 * implementation class named in install is remembered instead, together with its reflected
 * getTotalMemoryFreed method. getGCFreeMemory prefers that method over the notification total.
 * Component activation and deactivation drive install and uninstall.
 */
package com.valbevan.fusionreactor.plugin.probi.internal.samplers.memory;

import com.valbevan.fusionreactor.plugin.probi.IGarbageCollectionMemory;
import com.valbevan.fusionreactor.toolkit.JavaUtils;
import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Service;
import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;
import org.osgi.service.component.ComponentContext;

@Component(immediate=true,policy=ConfigurationPolicy.IGNORE)
@Service(IGarbageCollectionMemory.class)
public class GarbageCollectionMemoryProvider implements NotificationListener, IGarbageCollectionMemory {
	
	// total bytes collected
	protected final AtomicLong total = new AtomicLong(0l);
	/**
	 * Set only for a non-emitting collector whose class name matches. If several match, the last
	 * one in the list wins.
	 */
	private GarbageCollectorMXBean ibmGCMXBean = null;
	private Method ibmGetTotalMemoryFreed = null;

	@Activate
	protected void activate(ComponentContext context) {
		install();
	}

	@Deactivate
	protected void deactivate(ComponentContext context) {
		uninstall();
	}

	/**
	 * Forgets the reflected method, so getGCFreeMemory falls back to total. Collectors this
	 * listener was never added to throw ListenerNotFoundException, which is ignored.
	 */
	void uninstall() {
		if(JavaUtils.isPreJava7( )) {
			return;
		}
		
		List<GarbageCollectorMXBean> gcMxbeans = ManagementFactory.getGarbageCollectorMXBeans();
		
		for (GarbageCollectorMXBean gcMxbean : gcMxbeans) {
			
			if(gcMxbean instanceof NotificationEmitter) {
				NotificationEmitter emitter = (NotificationEmitter) gcMxbean;
				try {
					emitter.removeNotificationListener(this);
				} catch (ListenerNotFoundException e) {
				}
			}
			else if("com.ibm.lang.management.GarbageCollectorMXBeanImpl".equalsIgnoreCase(gcMxbean.getClass().getName())) {
				ibmGCMXBean = null;
				ibmGetTotalMemoryFreed = null;
			}
		}
	}

	void install() {
		if(JavaUtils.isPreJava7( )) {
			return;
		}
		List<GarbageCollectorMXBean> gcMxbeans = ManagementFactory.getGarbageCollectorMXBeans();
		
		for (GarbageCollectorMXBean gcMxbean : gcMxbeans) {
			
			if(gcMxbean instanceof NotificationEmitter) {
				NotificationEmitter emitter = (NotificationEmitter) gcMxbean;
				// With no filter, every notification from the bean arrives, and handleNotification
				// filters by type itself.
				emitter.addNotificationListener(this, null, null);
			}
			else {
				try {
					if("com.ibm.lang.management.GarbageCollectorMXBeanImpl".equalsIgnoreCase(gcMxbean.getClass().getName())) {
						ibmGCMXBean = gcMxbean;	
						ibmGetTotalMemoryFreed = getMethod(gcMxbean.getClass(), "getTotalMemoryFreed");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	@SuppressWarnings("rawtypes")
	private Method getMethod(Class c, String methodName) {
		
		Method[] methods = c.getDeclaredMethods();
		for (Method m : methods) {
			if(methodName.equalsIgnoreCase(m.getName())) {
				return m;
			}
		}
		
		methods = c.getMethods();
		for (Method m : methods) {
			if(methodName.equalsIgnoreCase(m.getName())) {
				return m;
			}
		}
		
		return null;
	}

	
	@Override
	@IgnoreJRERequirement	// Java 6 spec fails. only called on java 7 though.
	public void handleNotification(Notification notification, Object handback) {
		String notifType = notification.getType();
		if (notifType.equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {

			CompositeData cd = (CompositeData) notification.getUserData();
			GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from(cd);

			// how much did we free up?
			Map<String, MemoryUsage> memBeforeMap = info.getGcInfo().getMemoryUsageBeforeGc();
			Map<String, MemoryUsage> memAfterMap = info.getGcInfo().getMemoryUsageAfterGc();

			for (Map.Entry<String, MemoryUsage> memAfter : memAfterMap.entrySet()) {
				String name = memAfter.getKey();
				MemoryUsage after = memAfter.getValue();
				MemoryUsage before = memBeforeMap.get(name);
				// The delta is positive when the pool shrank. A pool that grew during the
				// collection subtracts from the total.
				long delta = before.getUsed() - after.getUsed();
				long current = total.addAndGet(delta);
				// The clamp applies after each pool rather than once per notification. Example:
				// from 0, a pool growing by 150 gives -150, which is reset to 0. A pool then
				// freeing 100 gives 100. In the other order the result would be 0.
				if(current < 0) {		// never let the total drop below zero
					total.set(0);
				}
			}
		}
	}
	
	@Override
	public final long getGCFreeMemory() {
		// If the cast or the invocation fails, the error is printed and the notification total is
		// returned instead.
		if(ibmGetTotalMemoryFreed != null) {
			try {
				Long value = (Long)ibmGetTotalMemoryFreed.invoke(ibmGCMXBean);
				return value.longValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return total.get();
	}
}
