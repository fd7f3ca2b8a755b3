import com.quatanix.simula.Simulation;
import com.quatanix.util.SyncQueue;
import com.quatanix.util.ThreadPool;

/** A caller's simulation: each produced task sums the squares up to 1000 and queues the result. */
public class SimulationExample {

	public static void main(String[] args) throws InterruptedException {

		final SyncQueue results = new SyncQueue();

		// At least two workers: the simulation's main task holds one of them.
		ThreadPool pool = new ThreadPool(1, 4, 1000, 100);

		Simulation simulation = new Simulation(pool, 10) {

			public Runnable produceTask(){

				return () -> {
					long sum = 0;
					for(int i = 1; i <= 1000; ++i){
						sum += (long) i * i;
					}
					results.put(sum);
				};
			}
		};

		simulation.start();

		Thread.sleep(500);

		simulation.stop();

		System.out.println("ticks=" + simulation.waitForEndOfSimulation());
		System.out.println("results=" + results.size());
		System.out.print(pool.getStats());
	}
}
