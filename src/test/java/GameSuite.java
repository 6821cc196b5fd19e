import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/** The order the tests share one running game in: the jobs as played, the rules, then exit. */
@RunWith(Suite.class)
@Suite.SuiteClasses({ JobsTest.class, TitleRulesTest.class, PlayRulesTest.class, RecordsTest.class, SpriteSheetTest.class,
        ExitTest.class })
public class GameSuite {
}
