import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** The order the tests share one running game in: the jobs as played, the rules, then exit. */
@RunWith(Suite.class)
@Suite.SuiteClasses({ JobsTest.class, ExitTest.class })
public class GameSuite {
}
