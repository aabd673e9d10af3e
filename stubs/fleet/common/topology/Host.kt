// Stand-in for the host editor's API (fleet.common.topology): the services of this machine.
package fleet.common.topology

import fleet.api.ArchiveApi
import fleet.api.DownloadApi
import fleet.api.ExecApi
import fleet.api.FsApi

class Host {
  val fs = FsApi()
  val exec = ExecApi()
  val download = DownloadApi()
  val archive = ArchiveApi()
}
