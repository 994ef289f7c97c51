package com.zentatec.nitixblue;

import com.zentatec.domino.DominoAdminProcess;
import com.zentatec.domino.DominoServiceEndpoint;
import com.zentatec.domino.DominoSession;
import com.zentatec.domino.DominoTeamNames;
import com.zentatec.domino.PasswordAndIDManager;
import com.zentatec.uniconf.GroupChangeInfo;
import com.zentatec.uniconf.UniConfAccountQuery;
import com.zentatec.uniconf.UniConfUserChangeListener;
import com.zentatec.uniconf.UserChangeInfo;

import java.util.Vector;

/**
 * Mirrors UniConf user, group and room/resource changes into Domino, the mail configuration and
 * client setups. Existing entries are only collected here until existenceQueriesDone runs
 * initialUserSynch on them.
 */
class ZentatecDominoConnector$6$2 extends UniConfUserChangeListener {
	final ZentatecDominoConnector$6 outer;

	ZentatecDominoConnector$6$2(ZentatecDominoConnector$6 outer, long delay, boolean repeatable, long interval, long graceTimeAfterScheduled, int timeoutInSeconds) {
		super(delay, repeatable, interval, graceTimeAfterScheduled, timeoutInSeconds);
		this.outer = outer;
	}

	protected void userCreated(UserChangeInfo uci) {
		if (ZentatecDominoConnector.isUserSynchNone() && (outer.connector.dominoCSI == null)) {
			// nothing to do if user synchronization is off and there is no client setup installer
			return;
		}
		if (UniConfAccountQuery.ignoreUser(uci, "created", "NDC: ")) return;
		// Results -1 and 0 both go on to install client setups, 2 queues a retry, and any other
		// result does nothing further.
		switch (outer.connector.createDominoUser(uci, false)) {
		case -1:
		case 0:
			outer.connector.installClientSetupsForUser(uci, false);
			break;
		case 2:
			// creation can be retried later
			outer.connector.userCreationRetryQueue.add(uci);
			break;
		default:
			break;
		}
	}

	protected void userModified(UserChangeInfo uci) {
		// The certifier password is saved before the ignore check, so it is kept even for a user
		// that is otherwise ignored.
		if (uci.getUsername().equals(outer.connector.dui.getUsername())
				&& uci.getPassword() != null) PasswordAndIDManager.saveCertifierPassword(uci.getPassword());

		if (UniConfAccountQuery.ignoreUser(uci, "modified", "NDC: ")) return;

		if (ZentatecDominoConnector.isUserSynchToDomino()) {
			// A rename is attempted only when at least one name part is present; null parts are
			// passed to renameUser as they are.
			if ( (outer.connector.dum != null)
					&& ((uci.getFirstName()!=null)||uci.getMiddleInitial()!=null||uci.getLastName()!=null)) {
				outer.connector.mtlp("ts_msg06", uci.getUsername(), false);
				if (outer.connector.dum.renameUser(uci.getUsername(), uci.getFirstName(), uci.getMiddleInitial(), uci.getLastName())) {
					outer.connector.mtlp("ts_msg07", uci.getUsername(), true);
				} else {
					outer.connector.mtlp("ts_msg08", uci.getUsername(), true);
				}
			}

			if (uci.getPassword() != null) {
				if (outer.connector.dum != null) {
					outer.connector.mtlp("ts_msg09", uci.getUsername(), false);
					if (outer.connector.dum.changeUserPassword(uci.getUsername(), uci.getPassword())) {
						outer.connector.mtlp("ts_msg10", uci.getUsername(), true);
					} else {
						outer.connector.mtlp("ts_msg11", uci.getUsername(), true);
					}
				}
				// The mail account is updated even when there is no Domino user manager.
				if (!ZentatecDominoConnector.nomail) outer.connector.mailConfigManager.updateUser(uci.getUsername(), uci.getPassword(), true);
			}

			if (outer.connector.dum != null) {
				// Each attribute is changed only when present, but extended attributes are synched
				// on every modification.
				if (uci.getAdmin() != null) outer.connector.dum.setUserAdminStatus(uci.getUsername(), uci.isAdmin());
				if (uci.getMailQuotaSizeLimitMegabytes() != null) outer.connector.dum.adjustEmailQuota(uci.getUsername(), uci.getMailQuotaSizeLimitMegabytes());
				if (uci.getLanguage() != null) outer.connector.dum.setUserLanguage(uci.getUsername(), uci.getLanguage());
				outer.connector.dum.synchExtendedAttributes(uci.getUsername(), uci.getExtendedUserAttributes());
			}
		}
		// Client setups are installed for every modification that passes the ignore check,
		// whatever the synch mode.
		outer.connector.installClientSetupsForUser(uci, true);
		if (uci.getUsername().equals("maillog_user")) {
			outer.connector.checkMailLoggingSetup();
		}
	}


	protected void userDeleted(UserChangeInfo uci) {
		if (!ZentatecDominoConnector.isUserSynchToDomino()) return;

		if (UniConfAccountQuery.ignoreUser(uci, "deleted", "NDC: ")) return;

		if (outer.connector.dum != null) {
			// Revoke this user's admin status before deleting
			outer.connector.mtlp("ts_msg12", uci.getUsername(), false);
			outer.connector.dum.setUserAdminStatus(uci.getUsername(), false);
			if (outer.connector.dum.deleteUser(uci.getUsername())) {
				outer.connector.mtlp("ts_msg13", uci.getUsername(), true);
				if (uci.getUsername().equals("maillog_user")) {
					outer.connector.checkMailLoggingSetup();
				}
			} else {
				outer.connector.mtlp("ts_msg14", uci.getUsername(), true);
			}
		}
		// Mail account removal happens even if the Domino deletion failed or there is no user
		// manager.
		if (!ZentatecDominoConnector.nomail) outer.connector.mailConfigManager.deleteUser(uci.getUsername());
	}

	protected void userExists(UserChangeInfo uci) {
		// collect existing users; they are processed by initialUserSynch
		if (!ZentatecDominoConnector.isUserSynchToDomino()) return;
		if (UniConfAccountQuery.ignoreUser(uci, "existing", "NDC: ")) return;
		outer.existingUsers.add(uci);
	}

	protected void nicknamesChanged(String userOrGroupName, Vector newNicknames) {
		// these are the new nicknames for the specified user
		if (!ZentatecDominoConnector.isUserSynchToDomino()) return;

		if (outer.connector.dum != null) {
			outer.connector.mtlp("ts_msg15", userOrGroupName, false);
			if (outer.connector.dum.updateZentatecNicknames(userOrGroupName, newNicknames)) {
				outer.connector.mtlp("ts_msg16", userOrGroupName, true);
			} else {
				outer.connector.mtlp("ts_msg17", userOrGroupName, true);
			}
		}
	}

	protected void groupChanged(GroupChangeInfo gci) {
		// group has been created or modified.
		if (!ZentatecDominoConnector.isUserSynchToDomino()) return;
		if (outer.connector.dum != null) {
			String groupName = gci.getGroupname();
			outer.connector.mtlp("ts_msg18", groupName, false);
			if (outer.connector.dum.createGroup(groupName, gci.getMembers(), gci.getDescription())) {
				outer.connector.mtlp("ts_msg19", groupName, true);
				if (gci.getGroupname().equals("maillog")) {
					outer.connector.checkMailLoggingSetup();
				}
			} else {
				outer.connector.mtlp("ts_msg20", groupName, true);
			}
		}
	}

	protected void groupDeleted(GroupChangeInfo gci) {
		// group deleted.
		if (!ZentatecDominoConnector.isUserSynchToDomino()) return;
		if (outer.connector.dum != null) {
			String groupName = gci.getGroupname();
			outer.connector.mtlp("ts_msg21", groupName, false);
			if (outer.connector.dum.deleteGroup(groupName)) {
				outer.connector.mtlp("ts_msg22", groupName, true);
				if (gci.getGroupname().equals("maillog")) {
					outer.connector.checkMailLoggingSetup();
				}
			} else {
				outer.connector.mtlp("ts_msg23", groupName, true);
			}
		}
	}

	protected void groupExists(GroupChangeInfo gci) {
		// collect existing groups; they are processed by initialUserSynch
		if (!ZentatecDominoConnector.isUserSynchToDomino()) return;

		// Unlike users, groups are collected without the ignore filter.
		outer.existingGroups.add(gci);
	}

	protected void roomOrResourceCreated(GroupChangeInfo gci) {
		// sometimes we get an update that indicates a room or resource was created
		if (ZentatecDominoConnector.nornrman) return;

		String groupname = gci.getGroupname();
		String description = gci.getDescription();
		String roomCapacity = gci.getRoomCapacity();

		String msgDoing = null;
		String msgOK = null;
		String msgFail = null;
		
		long roomResourceExistence = outer.connector.drm.checkResource(groupname);
		// pick the messages depending on whether the room or resource already exists
		if (roomResourceExistence == 0) {
			if (gci.isRoom()) {
				msgDoing = "ts_msg24";
				msgOK = "ts_msg25";
				msgFail = "ts_msg26";
			} else {
				msgDoing = "ts_msg30";
				msgOK = "ts_msg31";
				msgFail = "ts_msg32";
			}

		} else {
			// It already exists.
			if (gci.isRoom()) {
				msgDoing = "ts_msg27";
				msgOK = "ts_msg28";
				msgFail = "ts_msg29";
			} else {
				msgDoing = "ts_msg33";
				msgOK = "ts_msg34";
				msgFail = "ts_msg35";
			}
		}
		
		outer.connector.mtlp(msgDoing, groupname, false);
		// Creation runs whether or not the entry already exists; only the messages differ. A room
		// also passes its capacity.
		if (gci.isRoom()?outer.connector.drm.createRoom(groupname, description, roomCapacity, groupname):outer.connector.drm.createResource(groupname, description, groupname)) {
			// Pending busytime entries are rechecked only after a successful creation.
			outer.connector.pendingRoomResourceCreations = outer.connector.drm.checkPendingBusytimeEntries();
			outer.connector.mtlp(msgOK, groupname, true);
		} else {
			outer.connector.mtlp(msgFail, groupname, true);
		}
		// The user manager is reconfigured even when creation failed.
		outer.connector.configureDominoUserManager();
	}


	protected void roomOrResourceDeleted(GroupChangeInfo gci) {
		// sometimes we get an update that indicates a room or resource was deleted
		// we really don't care if it is a room or a resource
		if (ZentatecDominoConnector.nornrman) return;

		String groupname = gci.getGroupname();
		outer.connector.mtlp("ts_msg36", groupname, false);
		if (outer.connector.drm.deleteResource(groupname)) {
			outer.connector.mtlp("ts_msg37", groupname, true);
		} else {
			outer.connector.mtlp("ts_msg38", groupname, true);
		}
		outer.connector.configureDominoUserManager();
	}


	protected void roomOrResourceExists(GroupChangeInfo gci) {
		// collect existing rooms and resources; they are processed by initialUserSynch
		if (ZentatecDominoConnector.nornrman) return;

		outer.existingRoomsAndResources.add(gci);
	}


	protected void existenceQueriesDone() {
		// This is called after all the existingUsers and existingGroups calls have been finished.
		// We may need to initially try to synch users out to Domino
		if (ZentatecDominoConnector.provideServerReg) DominoServiceEndpoint.configureServerRegistrationServices(outer.connector.dsi);
		// The installed flag is touched before the initial synch and the ready flag after it, so
		// .ndcready only appears once initialUserSynch has returned.
		if (!outer.connector.touchFlagFile("/home/"+DominoTeamNames.getCodeTeam()+"/.installed")) {
			ZentatecDominoConnector.logger.severe("Installation may appear to be incomplete!");
		}

		initialUserSynch();

		outer.connector.touchFlagFile("/home/"+DominoTeamNames.getCodeTeam()+"/.ndcready");
		outer.connector.pluginManager.sendEventToPlugins("NDC:NDCReady", new Object[0]);
		// Setting this enables scheduled tasks, license checks and admin password updates in the
		// heartbeat, and installer rescans on notices.
		outer.initializationComplete = true;

		// report completion only if something is being managed
		if ( !(ZentatecDominoConnector.isUserSynchNone() && ZentatecDominoConnector.nornrman && ZentatecDominoConnector.nomail && (outer.connector.dcm == null)) ) {
			outer.connector.mtlp("ts_msg39", "", true);
		}
		// set the real status we should be using
		outer.connector.setMainStatusNormal();
	}


	protected void initialUserSynch() {

		// Snapshots of the collected entries; the synch below works on these arrays.
		UserChangeInfo[] users = (UserChangeInfo[])outer.existingUsers.toArray(new UserChangeInfo[outer.existingUsers.size()]);
		GroupChangeInfo[] groups = (GroupChangeInfo[])outer.existingGroups.toArray(new GroupChangeInfo[outer.existingGroups.size()]);
		GroupChangeInfo[] roomsAndResources = (GroupChangeInfo[])outer.existingRoomsAndResources.toArray(new GroupChangeInfo[outer.existingRoomsAndResources.size()]);

		// The user manager is configured after rooms and resources are synched, as the create and
		// delete handlers above also do.
		if (!ZentatecDominoConnector.nornrman) outer.connector.drm.synchRoomsAndResources(roomsAndResources);
		outer.connector.configureDominoUserManager();

		// pass the existing users on to the mail configuration
		if (!ZentatecDominoConnector.nomail) {
			for (int i=0; i<users.length; i++) {
				outer.connector.mailConfigManager.updateUser(users[i].getUsername(), users[i].getPassword(), false);
			}
			// Config files are written only after every existing user and the admin password have
			// been passed in.
			outer.connector.mailConfigManager.setAdminPassword(outer.getRootPassword());
			outer.connector.mailConfigManager.writeConfigFiles();
			outer.stopRetchmailChanged();
		}

		if (ZentatecDominoConnector.isUserSynchToDomino()) {
			outer.connector.setMainStatus(1, "ms_msg11");
			// log each zentatec user
			ZentatecDominoConnector.logger.info("NDC: Existing Zentatec users:  " + UniConfAccountQuery.userGroupVectorToString(outer.existingUsers));
			ZentatecDominoConnector.logger.info("NDC: Existing Zentatec groups: " + UniConfAccountQuery.userGroupVectorToString(outer.existingGroups));
			ZentatecDominoConnector.logger.info("NDC: Existing Zentatec rooms and resources: " + UniConfAccountQuery.userGroupVectorToString(outer.existingRoomsAndResources));

			Vector userCreationsThatSucceeded = new Vector();
			Vector usersThatAlreadyExisted = new Vector();
			Vector userCreationsThatFailed = new Vector();
			Vector userCreationFailuresThatCanBeRetried = new Vector();
			if (outer.connector.dum != null) outer.connector.dum.synchUsersAndGroups(users, groups, ZentatecDominoConnector.nodelusers, userCreationsThatSucceeded, usersThatAlreadyExisted, userCreationsThatFailed, userCreationFailuresThatCanBeRetried);

			// shift any untried creations onto the retry queue
			for (int i=0; i<userCreationFailuresThatCanBeRetried.size(); i++) {
				UserChangeInfo uci = (UserChangeInfo)userCreationFailuresThatCanBeRetried.elementAt(i);
				outer.connector.mtlp("ts_msg04", uci.getUsername(), true);
				uci.touch();
				outer.connector.userCreationRetryQueue.add(uci);
			}

			// Post-creation actions run only for creations that succeeded in this synch; queued
			// retries are not included.
			for (int i=0; i<userCreationsThatSucceeded.size(); i++) {
				UserChangeInfo uci = (UserChangeInfo)userCreationsThatSucceeded.elementAt(i);
				outer.connector.postCreateUserActions(uci);
			}
			if (outer.connector.dum != null) outer.connector.dum.ensureAdminMailAccess();
		}

		// install the client software to any new clients
		outer.connector.checkClientSetups(users);
		outer.connector.checkMailLoggingSetup();

		if (ZentatecDominoConnector.appStartSupport) {
			// The session comes from the first of dcm, dum, drm that is present; with none, the
			// AppExpress setup and email are skipped.
			DominoSession s = (outer.connector.dcm != null)?((DominoSession)outer.connector.dcm):((DominoSession)outer.connector.dum);
			if (s==null) s = outer.connector.drm;
			if (s!=null) {
				AppExpressSetup aes = new AppExpressSetup();
				aes.createAppExpressSetupDb(s);
				aes.sendInitialAppExpressEmail(outer.connector.dsi.getServerName(), outer.getDominoSmtpPort());
			}
		}

	}


	// called periodically so we can do periodic Domino chores
	protected int heartbeat(int phase, long millisSinceLastHeartbeat) {
		switch (outer.connector.client.getConnectionState()) {
		case 3:
		case 4:
		case 5:
			// no point in doing anything if we aren't even connected
			return 0;
		}
		// Long.MAX_VALUE stands for no scheduled task; it can never be below
		// regularHeartbeatMillis, so it never reaches the int cast.
		long timeToNextScheduledTask = Long.MAX_VALUE;
		if (outer.initializationComplete) {
			timeToNextScheduledTask = outer.connector.checkScheduledTasks();
		}
		boolean fasterHeartbeat = false;

		outer.connector.processOutstandingUserCreations();

		// regular heartbeat
		DominoAdminProcess forApprovals = null;
		// Approvals are handled through only one manager per heartbeat, the first present of dum,
		// dcm, drm.
		if (outer.connector.dum != null) forApprovals = outer.connector.dum.getDominoAdminProcess(); 
		else if (forApprovals == null && outer.connector.dcm != null) forApprovals = outer.connector.dcm.getDominoAdminProcess(); 
		else if (forApprovals == null && outer.connector.drm != null) forApprovals = outer.connector.drm.getDominoAdminProcess(); 
		if (forApprovals != null) fasterHeartbeat = forApprovals.processAllPendingApprovals(true);

		int retval = 0;

		// first of all, do any licensing tasks
		if (outer.initializationComplete && (outer.connector.licenseManager != null)) {
			outer.connector.licenseManager.checkLicensing();
		}

		// Process any pending resolutions to assign busytime databases to users
		if (ZentatecDominoConnector.isUserSynchToDomino() && (outer.connector.dum != null)) outer.connector.pendingUserCreations = outer.connector.dum.checkPendingBusytimeEntries();
		if (!ZentatecDominoConnector.nornrman && (outer.connector.drm != null)) outer.connector.pendingRoomResourceCreations = outer.connector.drm.checkPendingBusytimeEntries();

		if (!ZentatecDominoConnector.nomail && outer.initializationComplete) {
			outer.connector.mailConfigManager.setAdminPassword(outer.getRootPassword());
		}

		if (outer.connector.dcm != null) outer.connector.dcm.updateBranding();

		// A task due sooner than a regular heartbeat is returned as its negated delay, e.g. 2000
		// ms left gives -2000; a faster heartbeat request overrides this with 1, and otherwise 0
		// is returned.
		if (timeToNextScheduledTask < regularHeartbeatMillis) retval = (int)-timeToNextScheduledTask;
		if (fasterHeartbeat) retval = 1;
		return retval;
	}

}
