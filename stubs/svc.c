/*
 * Stand-in for the service executable that be$worker runs (libpelbenor_svc_pie.so in the app's
 * native library folder), which cannot be had here. The Maven build compiles it into target/.
 * It does only what its own arguments ask:
 *  --parent-die-port N: connects to 127.0.0.1:N and exits when that connection closes;
 *  --apkid-pipe: reads one line from standard input, exits 1 when it is not the --apkid value;
 *  --confdir D: writes svc_step(2) into D/db/reg.conf on start;
 *  --chdir D: signal 12 writes a file "core", holding the command line, into D and exits;
 *  signal 15 exits 0; otherwise it waits.
 */
#include <arpa/inet.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

static char cmdline[8192];

static void on_term(int sig)
{
	_exit(0);
}

static void on_dump(int sig)
{
	int fd = open("core", O_WRONLY|O_CREAT|O_TRUNC, 0600);
	if(fd>=0)
	{
		write(fd, cmdline, strlen(cmdline));
		close(fd);
	}
	_exit(0);
}

static const char *arg(int argc, char **argv, const char *name)
{
	for(int i = 1; i<argc; i++)
	{
		if(!strcmp(argv[i], name))
			return i+1<argc ? argv[i+1] : "";
	}
	return NULL;
}

int main(int argc, char **argv)
{
	const char *port = arg(argc, argv, "--parent-die-port");
	const char *apkid = arg(argc, argv, "--apkid");
	const char *confdir = arg(argc, argv, "--confdir");
	const char *dir = arg(argc, argv, "--chdir");
	int sock = -1;
	for(int i = 0; i<argc; i++)
	{
		strncat(cmdline, argv[i], sizeof(cmdline)-strlen(cmdline)-2);
		strcat(cmdline, i+1<argc ? " " : "\n");
	}
	if(dir && chdir(dir))
		perror(dir);
	signal(SIGTERM, on_term);
	signal(SIGUSR2, on_dump);
	if(port && atoi(port))
	{
		struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(atoi(port)) };
		addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
		sock = socket(AF_INET, SOCK_STREAM, 0);
		if(connect(sock, (struct sockaddr *)&addr, sizeof(addr)))
		{
			close(sock);
			sock = -1;
		}
	}
	if(arg(argc, argv, "--apkid-pipe"))
	{
		char line[256] = "";
		fgets(line, sizeof(line), stdin);
		line[strcspn(line, "\n")] = 0;
		if(strcmp(line, apkid ? apkid : ""))
			return 1;
	}
	if(confdir)
	{
		char path[4096];
		snprintf(path, sizeof(path), "%s/db", confdir);
		mkdir(path, 0700);
		strncat(path, "/reg.conf", sizeof(path)-strlen(path)-1);
		FILE *f = fopen(path, "w");
		if(f)
		{
			fputs("svc_step(2)\n", f);
			fclose(f);
		}
	}
	char c;
	if(sock>=0)
	{
		while(read(sock, &c, 1)>0);
		return 0;
	}
	for(;;)
		pause();
}
