package stackmap;

/**
 * Class entries of a class-file constant pool, as the verification type tags use them.
 */
public interface ConstPool {
    int addClassInfo(String className);

    Object getClassInfo(int index);
}
