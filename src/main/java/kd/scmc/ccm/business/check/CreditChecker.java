/*
 * Implementations are chosen by CreditCheckerFactory from the scheme's quota type.
 */
package kd.scmc.ccm.business.check;

import kd.scmc.ccm.business.archives.ArchiveCollection;
import kd.scmc.ccm.business.journal.JournalGroup;

/**
 * 信用校验器：按档案余额校验一组流水
 */
public interface CreditChecker {

    CheckResult check(JournalGroup journalGroup, ArchiveCollection archives);
}
