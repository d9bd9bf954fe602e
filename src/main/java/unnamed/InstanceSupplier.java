package unnamed;

public interface InstanceSupplier {
   Object newInstance();
}
