/*
 * Base for start_query RPC listeners that carry the QueryStarter which issued the call; subclasses
 * supply the RpcListener methods.
 */
package com.seltetec.tvsyncapi.query2;

import com.seltetec.tvsyncapi.utilities.rpc.RpcTask;

/**
 * The start_query listener. It keeps the starter, so that SessionStorage can start the query
 * again once the session has been refreshed.
 */
abstract class QueryStartListener implements RpcTask.RpcListener {
	final QueryStarter starter;

	QueryStartListener(QueryStarter starter) {
		this.starter = starter;
	}
}
