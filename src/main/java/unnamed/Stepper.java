package unnamed;

public interface Stepper {
    /**
     * 逐步执行
     */
    void step();

    /**
     * 是否已经执行结束
     * @return true为结束
     */
    boolean isFinished();
}
